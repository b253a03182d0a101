/*
 * Prunes POS readings that clash with the parse. For each node that has a head, its dependency
 * relation decides which readings of the node or of its head are passed to removeIfPossible, and
 * the same tree object is returned.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeDisambiguator;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

class RussianTreeDisambiguator extends TreeDisambiguator {
  RussianTreeDisambiguator(Tree tree) {
    super(tree);
  }

  @Override
  public Tree disambiguateByTree() {
    String finiteVerb = "VB:(Past|Real|Fut).*";
    for (Node dep : currentNodes()) {
      Node head = dep.head();
      if (head == null) continue;
      if ("браку".equals(dep.lowForm())) dep = removeIfPossible(dep, ".*2P.*");

      String rel = dep.headRelation();
      if (rel.matches("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound")) {
        removeIfPossible(dep, "ADJ:Short:.*|"+finiteVerb);
        if (rel.startsWith("nsubj")) {
          // removeIfPossible returns the node to keep using, so head is reassigned wherever later
          // checks in this iteration read it. For example, after head drops its ADJ:Short
          // readings, the были and capitalization checks see the updated head.
          if (head.hasPos("ADJ:Comp")) head = removeIfPossible(head, "ADJ:Short:.*");
          if (head.hasForm("были")) head = removeIfPossible(head, "NN.*");

          if (!CommonPatterns.capitalized.matches(head)) {
            head = removeIfPossible(head, "NN:Fam.*");
          }
        }
        if (rel.equals("obj")) removeIfPossible(head, "PT_Short:.*");
      }
      else if (rel.matches("cop|aux.*")) {
        head = removeIfPossible(head, finiteVerb);

        if (head.hasPos("ADV")) removeIfPossible(head, "NN.*");
      }
      else if (rel.equals("amod")) {
        removeIfPossible(head, "VB.*");
        removeIfPossible(dep, "NN.*");
      }
      else if (rel.equals("det")) {
        // A head with no object, oblique or subject dependent loses its verb readings.
        if (!head.hasDependent("i?obj|obl|nsubj.*")) removeIfPossible(head, "VB.*");
        removeIfPossible(dep, "NN.*");
      }
      else if (rel.matches("case|advmod")) {
        removeIfPossible(dep, "NN.*");
      }
    }
    return tree;
  }
}
