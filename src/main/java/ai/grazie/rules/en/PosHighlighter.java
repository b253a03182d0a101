/*
 * Picks one highlighting category for a parse node from its POS tags, or null when none applies.
 * Candidates go into a LinkedHashSet in check order, so repeats collapse. When several remain, the
 * earliest added wins, unless the node is attached by a "dep" relation, which yields null.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.toolkit.PosHighlighting;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.LinkedHashSet;
import java.util.Set;

class PosHighlighter {
  /**
   * A VBG counts as a verb when a form of "be" is its copula or auxiliary, or when it is an xcomp
   * or advcl, also through coordination.
   */
  private static final NodePattern gerund = CommonPatterns.possiblyConj(NodePattern.or(
    NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.lemma("be")),
    NodePattern.N.withHeadRelation("xcomp|advcl")
  ));

  static PosHighlighting posHighlight(Node node) {
    if (EnglishTreePatterns.contractedNot.matches(node)) {
      return PosHighlighting.VERB;
    }

    Set<PosHighlighting> possibilities = new LinkedHashSet<>();
    if (node.hasPos("MD|VB[PZD]?")) {
      possibilities.add(PosHighlighting.VERB);
    }
    if (node.hasPos("VBG")) {
      if (gerund.matches(node)) {
        possibilities.add(PosHighlighting.VERB);
      } else if (CommonPatterns.possiblyConj(EnglishTreePatterns.clause).matches(node)) {
        // A VBG heading its own clause gets no highlight at all, even if its other tags would
        // apply.
        return null;
      } else {
        possibilities.add(PosHighlighting.NOUN);
      }
    }
    if (node.hasPos("NN.*")) {
      possibilities.add(PosHighlighting.NOUN);
    }
    if (node.hasPos("VBN")) {
      // A past participle is an adjective unless it is itself an auxiliary or copula, or is
      // "been".
      possibilities.add(!node.hasHeadRelation("cop|aux|aux:pass") && !node.hasForm("been") ?
        PosHighlighting.ADJECTIVE : PosHighlighting.VERB);
    }
    if (node.hasPos("RB")) {
      possibilities.add(PosHighlighting.ADVERB);
    }
    if (node.hasPos("JJ")) {
      possibilities.add(PosHighlighting.ADJECTIVE);
    }
    if (node.hasPos("CC")) {
      possibilities.add(PosHighlighting.CONJUNCTION);
    }
    if (possibilities.isEmpty()) {
      return null;
    }
    if (possibilities.size() == 1) {
      return possibilities.iterator().next();
    }

    if (node.hasHeadRelation("dep")) return null;

    return possibilities.iterator().next();
  }

}
