package ai.grazie.rules.util;

import java.util.regex.Pattern;

/**
 * Character tests shared by the tree code and the rules.
 */
public final class CharUtil {
  /**
   * A text of punctuation characters only (at least one).
   */
  public static final Pattern onlyPunctuation = Pattern.compile("\\p{Punct}+|[\\p{P}\\p{S}]+");

  private CharUtil() {
  }

  public static boolean isAnyOf(String chars, char c) {
    return chars.indexOf(c) >= 0;
  }

  /**
   * Any whitespace, including line breaks and the no-break and zero-width spaces.
   */
  public static boolean isAnySpace(char c) {
    return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\u200B' || c == '\uFEFF';
  }

  /**
   * A space within a line: any space except line and paragraph breaks.
   */
  public static boolean isInlineSpace(char c) {
    return c != '\n' && c != '\r' && c != '\u2028' && c != '\u2029' && isAnySpace(c);
  }
}
