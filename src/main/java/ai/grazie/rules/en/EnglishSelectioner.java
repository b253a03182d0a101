/*
 * Adds English-specific selection ranges for a head node to the list that the base Selectioner
 * computes, appending to that list. The added ranges are the body of a relative clause after a
 * leading "that", a verb with its particle, an auxiliary or copula through the verb, and the same
 * span through a following marker of this verb's xcomp.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.toolkit.Selectioner;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.TextRange;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

class EnglishSelectioner extends Selectioner {
  @Override
  @NotNull
  protected List<TextRange> calcRangesForHead(Node head) {
    List<TextRange> result = super.calcRangesForHead(head);
    if (head.hasHeadRelation("acl:relcl")) {
      List<Node> dependents = head.allDependents();
      if (!dependents.isEmpty() && dependents.get(0).hasForm("that") && dependents.get(0).isBefore(head)) {
        result.add(new TextRange(Objects.requireNonNull(dependents.get(0).nextNode()).phraseStart().startOffset(), head.phraseEnd().endOffset()));
      }
    }

    if (EnglishTreePatterns.verbalClause.matches(head)) {
      Node particle = head.findDependents("compound:prt").stream().findFirst().orElse(null);
      if (particle != null) {
        // For "give up", the range covers the verb through its particle.
        result.add(new TextRange(head.startOffset(), particle.endOffset()));
      }
      Node aux = head.findDependents("cop|aux|aux:pass").stream().findFirst().orElse(null);
      // An auxiliary starting with an apostrophe, such as "'s", is skipped. Otherwise the range
      // runs from the auxiliary, when it comes first, through the particle or the verb, e.g. "was
      // given up".
      if (aux != null && !EnglishTreePatterns.startsWithApostrophe.matches(aux)) {
        Node particleOrHead = particle != null ? particle : head;
        if (aux.isBefore(particleOrHead)) {
          result.add(new TextRange(aux.startOffset(), particleOrHead.endOffset()));
        }
      }
      Node next = head.nextNode();
      if (next != null && next.hasHeadRelation("mark")) {
        Node nextHead = Objects.requireNonNull(next.head());
        // For "is going to", "to" marks an xcomp headed by "going"'s dependent. The range runs
        // from the auxiliary, or the verb, through the marker.
        if (nextHead.hasHeadRelation("xcomp") && nextHead.head() == head) {
          result.add(new TextRange((aux != null && !EnglishTreePatterns.startsWithApostrophe.matches(aux) ? aux : head).startOffset(), next.endOffset()));
        }
      }
    }
    return result;
  }
}
