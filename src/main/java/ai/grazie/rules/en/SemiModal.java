/*
 * Patterns that recognize "dare" and "need" used like modals, taking a bare verb without "to".
 * modalNeedClause requires a negated clause or an "only" adverb, and allows no auxiliary other
 * than the node already marked "SemiModal". possiblyModalNeed marks the word and accepts it as an
 * auxiliary of such a clause or a question, as the head of a subjectless complement verb, before a
 * bare verb tagged as its object, or in a semi-modal question.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.tree.NodePattern.N;

class SemiModal {
  private static final NodePattern withOnly = N.withDependent("advmod", N.form("only"));
  private static final NodePattern modalNeedClause = NodePattern.or(NegativePhrases.negativeClause, withOnly)
    .noDependents("aux.*", NodePattern.not(N.alreadyMarkedAs("SemiModal")));

  /**
   * "dare" that may go without "to" before its verb: negated ("didn't dare come"), in a question
   * ("how dare you") or used as a modal.
   */
  static final NodePattern dareAllowingToOmission = N.lemma("dare").andOr(
    EnglishTreePatterns.negated, N.withHead(EnglishTreePatterns.negated), N.withDependent("advmod", N.form("how")), N.withHeadRelation("aux"));

  /**
   * The marking comes first, so modalNeedClause can tell this very word apart from other
   * auxiliaries.
   */
  static final NodePattern possiblyModalNeed = N.form("dare|need").markAs("SemiModal").andOr(
    N.withHead("aux", possiblySkipDown("cop", N.pos("VBP?")).andOr(modalNeedClause, Questions.question)),
    N.withDependent("ccomp|xcomp",
                    N.pos("VBP?").andOr(withOnly, EnglishTreePatterns.negated, N.withHead(modalNeedClause))
                      .noDependents("mark|nsubj(:pass|:outer)?|csubj(:pass)?")).noDependents("i?obj"),
    N.withDependent("obj", N.directlyAfterHead().potentialPos("VB")).and(modalNeedClause),
    Questions.semiModalRootQuestion
  );
}
