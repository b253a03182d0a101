package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

/**
 * A range of text offsets, from {@code start} inclusive to {@code end} exclusive.
 */
public record TextRange(int start, int end) {
  public static TextRange fromLength(int start, int length) {
    return new TextRange(start, start + length);
  }

  public int length() {
    return end - start;
  }

  public String substring(String text) {
    return text.substring(start, end);
  }

  /**
   * @return the text with this range's part replaced
   */
  public String replace(String text, String replacement) {
    return text.substring(0, start) + replacement + text.substring(end);
  }

  public TextRange shiftRight(int delta) {
    return delta == 0 ? this : new TextRange(start + delta, end + delta);
  }

  public TextRange shiftLeft(int delta) {
    return shiftRight(-delta);
  }

  /**
   * Whether the ranges share at least one character.
   */
  public boolean overlaps(TextRange another) {
    return start < another.end && another.start < end;
  }

  /**
   * Whether the ranges overlap or are adjacent.
   */
  public boolean touches(TextRange another) {
    return start <= another.end && another.start <= end;
  }

  public boolean containsInclusive(TextRange another) {
    return start <= another.start && another.end <= end;
  }

  public boolean containsInclusive(int offset) {
    return start <= offset && offset <= end;
  }

  public boolean containsExclusive(int offset) {
    return start < offset && offset < end;
  }

  public boolean encloses(TextRange another) {
    return containsInclusive(another);
  }

  public static TextRange span(TextRange r1, TextRange r2) {
    return new TextRange(Math.min(r1.start, r2.start), Math.max(r1.end, r2.end));
  }

  /**
   * @throws java.util.NoSuchElementException for an empty stream
   */
  public static TextRange spanRanges(Stream<TextRange> ranges) {
    return ranges.reduce(TextRange::span).orElseThrow();
  }

  /**
   * Sorts the ranges by start and joins each with the span before it while {@code shouldMerge(span, next)} holds.
   */
  public static List<TextRange> mergeConditionally(Stream<TextRange> ranges, BiPredicate<TextRange, TextRange> shouldMerge) {
    List<TextRange> result = new ArrayList<>();
    ranges.sorted((r1, r2) -> r1.start != r2.start ? Integer.compare(r1.start, r2.start) : Integer.compare(r1.end, r2.end))
      .forEach(r -> {
        int last = result.size() - 1;
        if (last >= 0 && shouldMerge.test(result.get(last), r)) {
          result.set(last, span(result.get(last), r));
        } else {
          result.add(r);
        }
      });
    return result;
  }

  @Override
  public String toString() {
    return "(" + start + "," + end + ")";
  }
}
