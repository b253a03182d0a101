package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

/**
 * Replacements suggested by a corrector, before {@link Formatter} fixes their case and spacing.
 * Only the replacements within {@code rangesToFormat} get formatted; the others are applied as they are.
 */
public record UnformattedChange(List<TextChange.Replacement> changes, List<TextRange> rangesToFormat) {
  /**
   * @return the replacement to be formatted
   */
  public static UnformattedChange from(TextChange.Replacement replacement) {
    return new UnformattedChange(List.of(replacement), List.of(replacement.range()));
  }

  /**
   * @return each change of the first list combined with each change of the second one
   */
  public static List<UnformattedChange> join(List<UnformattedChange> changes1, List<UnformattedChange> changes2) {
    List<UnformattedChange> result = new ArrayList<>();
    for (UnformattedChange c1 : changes1) {
      for (UnformattedChange c2 : changes2) {
        result.add(new UnformattedChange(StreamEx.of(c1.changes).append(c2.changes).toList(),
                                         StreamEx.of(c1.rangesToFormat).append(c2.rangesToFormat).toList()));
      }
    }
    return result;
  }

  public TextChange formatChange(Tree tree) {
    List<TextChange.Replacement> sorted = StreamEx.of(changes).sorted(TextChange.BY_OFFSET).toList();
    return new Formatter(tree).formatChanges(rangesToFormat, sorted);
  }

  public TextRange calcChangeRange() {
    return TextRange.spanRanges(changes.stream().map(TextChange.Replacement::range));
  }
}
