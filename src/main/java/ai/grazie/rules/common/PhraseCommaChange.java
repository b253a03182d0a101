package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * Commas to add or remove around a phrase from start to end: a change before it, after it, or
 * both.
 */
public class PhraseCommaChange {
  private final Node start;
  private final Node end;
  @Nullable
  private final NodeCorrector before;
  @Nullable
  private final NodeCorrector after;

  public PhraseCommaChange(Node start, Node end, @Nullable NodeCorrector before, @Nullable NodeCorrector after) {
    this.start = start;
    this.end = end;
    this.before = before;
    this.after = after;
  }

  @Nullable
  public NodeCorrector changeBefore() {
    return before;
  }

  @Nullable
  public NodeCorrector changeAfter() {
    return after;
  }

  /** Both changes in one fix. */
  public NodeCorrector correct() {
    return before != null ? before.join(after) : after;
  }

  /** Adds the fix to the match and reports the word at each change. */
  public NodeMatch highlightAndCorrect(NodeMatch match) {
    Tree tree = start.tree();
    NodeMatch result = match.withCorrector(correct());
    for (NodeCorrector change : StreamEx.of(before, after).nonNull()) {
      result = result.withReportedRange(mainReportedRange(tree, change), tree);
    }
    return result;
  }

  /** The message for a change before the phrase only, after it only, or on both sides. */
  public String selectMessage(String beforeMsg, String afterMsg, String bothMsg) {
    return before != null && after != null ? bothMsg : before != null ? beforeMsg : afterMsg;
  }

  /** The first node of the stream that isn't punctuation. */
  @Nullable
  public static Node findNonPunctuation(StreamEx<Node> nodes) {
    return nodes.findFirst(n -> !NodePattern.PUNCT.matches(n)).orElse(null);
  }

  /**
   * Removes the commas at or right around the phrase's edges; null when there are none.
   */
  @Nullable
  public static PhraseCommaChange removeSurroundingCommas(Node start, Node end, NodePattern comma) {
    Node commaBefore = comma.matches(start) ? start : comma.matches(start.prevNode()) ? start.prevNode() : null;
    Node commaAfter = comma.matches(end) ? end : comma.matches(end.nextNode()) ? end.nextNode() : null;
    if (commaBefore == null && commaAfter == null) return null;
    return new PhraseCommaChange(start, end,
                                 commaBefore == null ? null : NodeCorrector.removeNode(commaBefore),
                                 commaAfter == null ? null : NodeCorrector.removeNode(commaAfter));
  }

  /**
   * What to highlight for a change: the changed text, or for an insertion the word it follows.
   */
  public static TextRange mainReportedRange(Tree tree, NodeCorrector change) {
    TextRange range = change.calcChangeRange();
    if (range.length() > 0) return range;
    Node prev = StreamEx.of(tree.nodes()).findFirst(n -> n.endOffset() == range.start()).orElse(null);
    return prev != null ? prev.textRange() : range;
  }
}
