// Stand-in for the IDE platform's com.intellij.openapi.util.TextRange: a range of offsets, end exclusive.
package com.intellij.openapi.util;

public class TextRange {
  private final int start;
  private final int end;

  public TextRange(int start, int end) {
    // Only an end before the start throws here; a negative start is accepted, unlike the
    // platform's TextRange, which rejects it too.
    if (start > end) throw new IllegalArgumentException("Invalid range [" + start + ", " + end + ")");
    this.start = start;
    this.end = end;
  }

  public int getStartOffset() {
    return start;
  }

  public int getEndOffset() {
    return end;
  }

  public int getLength() {
    return end - start;
  }

  public TextRange shiftLeft(int delta) {
    return new TextRange(start - delta, end - delta);
  }

  public TextRange shiftRight(int delta) {
    return new TextRange(start + delta, end + delta);
  }

  public CharSequence subSequence(CharSequence text) {
    return text.subSequence(start, end);
  }

  public String substring(String text) {
    return text.substring(start, end);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange r && r.start == start && r.end == end;
  }

  @Override
  public int hashCode() {
    return 31 * start + end;
  }

  @Override
  public String toString() {
    return "(" + start + "," + end + ")";
  }
}
