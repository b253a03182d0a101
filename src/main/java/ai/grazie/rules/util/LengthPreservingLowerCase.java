package ai.grazie.rules.util;

import org.jetbrains.annotations.NotNull;

/**
 * A lowercase view of a text, char by char, so that its offsets are those of the text.
 * (String.toLowerCase may change the length, e.g. for "İ".)
 */
public final class LengthPreservingLowerCase implements CharSequence {
  private final CharSequence text;

  public LengthPreservingLowerCase(CharSequence text) {
    this.text = text;
  }

  @Override
  public int length() {
    return text.length();
  }

  @Override
  public char charAt(int index) {
    return Character.toLowerCase(text.charAt(index));
  }

  @Override
  public @NotNull CharSequence subSequence(int start, int end) {
    return new LengthPreservingLowerCase(text.subSequence(start, end));
  }

  @Override
  public @NotNull String toString() {
    char[] chars = new char[text.length()];
    for (int i = 0; i < chars.length; i++) {
      chars[i] = charAt(i);
    }
    return new String(chars);
  }
}
