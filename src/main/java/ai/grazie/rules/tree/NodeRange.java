package ai.grazie.rules.tree;

import org.jetbrains.annotations.Nullable;

/**
 * The nodes from {@code start} to {@code end}, both included, in text order.
 */
public record NodeRange(Node start, Node end) {
  public TextRange textRange() {
    return new TextRange(start.startOffset(), end.endOffset());
  }

  /**
   * Whether the node lies between the bounds, both included; a null bound is no limit.
   */
  public static boolean isInRange(Node node, @Nullable Node from, @Nullable Node to) {
    return (from == null || !node.isBefore(from)) && (to == null || !node.isAfter(to));
  }
}
