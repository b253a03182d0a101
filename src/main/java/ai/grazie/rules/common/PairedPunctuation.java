package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * The two sides of brackets and quotes, for checking the spaces around them: an opening one has a
 * space before it and none after it, a closing one the other way round.
 */
public enum PairedPunctuation {
  Opening, Closing;

  /** A bracket that is part of a text smiley, as in ":)" */
  public static final NodePattern smileyParen = N.form("[()\\[\\]]+").noSpaceBefore().directlyAfter(N.form("[:;=8^]|-"));

  /**
   * Adds a space the mark lacks on its outer side, or removes one on its inner side; nothing at the
   * sentence's edges or next to other punctuation.
   */
  public NodeMatcher checkSpace(String missingSpaceMessage, String unnecessarySpaceMessage) {
    return (node, match) -> {
      Node outer = this == Opening ? node.prevNode() : node.nextNode();
      Node inner = this == Opening ? node.nextNode() : node.prevNode();
      String outerSpace = this == Opening ? node.spaceBefore() : node.spaceAfter();
      String innerSpace = this == Opening ? node.spaceAfter() : node.spaceBefore();
      if (inner != null && !innerSpace.isEmpty() && !innerSpace.contains("\n") && !NodePattern.PUNCT.matches(inner)) {
        int start = this == Opening ? node.endOffset() : inner.endOffset();
        int end = this == Opening ? inner.startOffset() : node.startOffset();
        return match.withCorrector(NodeCorrector.rawReplace(start, end, "")).withMessage(unnecessarySpaceMessage);
      }
      if (outer != null && outerSpace.isEmpty() && CommonPatterns.letterWord.matches(outer)) {
        return match.withCorrector(this == Opening ? NodeCorrector.insertBefore(node, " ") : NodeCorrector.insertAfter(node, " "))
          .withMessage(missingSpaceMessage);
      }
      return null;
    };
  }
}
