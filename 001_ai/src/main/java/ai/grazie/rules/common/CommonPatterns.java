package ai.grazie.rules.common;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Patterns and helpers shared by the rules of all languages.
 */
public final class CommonPatterns {
  /**
   * A word of letters only
   */
  public static final NodePattern letterWord = N.letterWord();

  private CommonPatterns() {
  }

  /**
   * @return whether the word has its own mixed case, as "iPhone" or "McDonald": an uppercase letter after a lowercase one
   */
  public static boolean isCustomCase(String word) {
    boolean lowerSeen = false;
    for (int i = 0; i < word.length(); i++) {
      char c = word.charAt(i);
      if (Character.isLowerCase(c)) {
        lowerSeen = true;
      } else if (lowerSeen && Character.isUpperCase(c)) {
        return true;
      }
    }
    return false;
  }
}
