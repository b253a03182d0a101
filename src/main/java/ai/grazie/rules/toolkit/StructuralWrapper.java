package ai.grazie.rules.toolkit;

import ai.grazie.rules.tree.Node;

/**
 * What a language counts as the structure of a sentence: the punctuation that separates its parts
 * and the nodes that head clause-like parts.
 */
public abstract class StructuralWrapper {
  protected abstract boolean isPunctuation(Node node);

  protected abstract boolean isClauseLike(Node node);
}
