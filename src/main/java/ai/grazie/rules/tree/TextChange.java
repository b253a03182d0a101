package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

/**
 * A set of disjoint replacements applied to a text together, kept sorted by offset.
 */
public record TextChange(List<Replacement> changes) {
  public static final TextChange EMPTY = new TextChange(List.of());

  /**
   * When set, intersecting changes are reported as errors instead of being skipped.
   */
  public static boolean diagnoseIntersections = false;

  static final Comparator<Replacement> BY_OFFSET =
    Comparator.comparingInt((Replacement r) -> r.range().start()).thenComparingInt(r -> r.range().end());

  public TextChange(Replacement... changes) {
    this(List.of(changes));
  }

  public static TextChange replace(int start, int end, String replacement) {
    return replace(new TextRange(start, end), replacement);
  }

  public static TextChange replace(TextRange range, String replacement) {
    return new TextChange(new Replacement(range, replacement));
  }

  public static TextChange insert(int offset, String text) {
    return replace(offset, offset, text);
  }

  public TextRange changedRange() {
    return TextRange.spanRanges(changes.stream().map(Replacement::range));
  }

  public String perform(String text) {
    StringBuilder sb = new StringBuilder(text);
    for (Replacement change : StreamEx.of(changes).sorted(BY_OFFSET.reversed())) {
      sb.replace(change.range().start(), change.range().end(), change.replacement());
    }
    return sb.toString();
  }

  public boolean changesAnything(String text) {
    return changes.stream().anyMatch(r -> !r.range().substring(text).equals(r.replacement()));
  }

  public TextChange mapOffsets(IntUnaryOperator mapping) {
    return new TextChange(StreamEx.of(changes)
                            .map(r -> new Replacement(new TextRange(mapping.applyAsInt(r.range().start()), mapping.applyAsInt(r.range().end())), r.replacement()))
                            .toList());
  }

  /**
   * @return a change doing both this and the given change
   */
  public TextChange and(TextChange another) {
    if (another.changes.isEmpty()) return this;
    if (changes.isEmpty()) return another;
    return new TextChange(StreamEx.of(changes).append(another.changes).sorted(BY_OFFSET).toList());
  }

  /**
   * @return every combination of a change from each list, without those whose parts intersect
   */
  public static List<TextChange> join(String text, List<TextChange> changes1, List<TextChange> changes2) {
    List<TextChange> result = new ArrayList<>();
    for (TextChange c1 : changes1) {
      for (TextChange c2 : changes2) {
        boolean intersect = c1.changes.stream().anyMatch(r1 -> c2.changes.stream().anyMatch(r2 -> r1.range().overlaps(r2.range())));
        if (!intersect) {
          result.add(mergeReplacements(text, StreamEx.of(c1.changes).append(c2.changes)));
        }
      }
    }
    return result;
  }

  /**
   * Sorts the replacements, drops those that leave the text as it is and repeats,
   * and joins adjacent ones into one.
   */
  public static TextChange mergeReplacements(String text, Stream<Replacement> replacements) {
    List<Replacement> result = new ArrayList<>();
    for (Replacement r : StreamEx.of(replacements).distinct().sorted(BY_OFFSET)) {
      if (r.range().end() <= text.length() && r.range().substring(text).equals(r.replacement())) continue;
      int last = result.size() - 1;
      if (last >= 0 && result.get(last).range().end() == r.range().start()) {
        Replacement prev = result.get(last);
        result.set(last, new Replacement(TextRange.span(prev.range(), r.range()), prev.replacement() + r.replacement()));
      } else {
        result.add(r);
      }
    }
    return new TextChange(result);
  }

  public record Replacement(TextRange range, String replacement) {
    public Replacement withString(String replacement) {
      return new Replacement(range, replacement);
    }

    /**
     * @return this replacement over a range whose start and end are moved by the given deltas
     * (a negative {@code startDelta} grows the range to the left)
     */
    public Replacement growRange(int startDelta, int endDelta) {
      return new Replacement(new TextRange(range.start() + startDelta, range.end() + endDelta), replacement);
    }
  }
}
