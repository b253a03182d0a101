/*
 * A Ukrainian disambiguator whose tree pass returns the tree it was built with, unchanged.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.common.TreeDisambiguator;
import ai.grazie.rules.tree.Tree;

class UkrainianTreeDisambiguator extends TreeDisambiguator {
  UkrainianTreeDisambiguator(Tree tree) {
    super(tree);
  }

  public Tree disambiguateByTree() {
    return tree;
  }
}
