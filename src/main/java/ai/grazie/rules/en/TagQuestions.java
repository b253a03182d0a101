/*
 * Flags tag questions whose verb does not fit the clause they follow, and proposes replacements.
 * pattern() finds a tag attached to an earlier clause and marks the word before it (past an
 * optional comma) as "Prev". It then gathers the clauses in that word's hierarchy that precede the
 * tag and asks findExpectedQuestionTag which tags each clause allows. If the tag's form is not
 * among them, the match gets one replacement per allowed form.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.LinkedHashSet;
import java.util.List;

import one.util.streamex.StreamEx;

class TagQuestions {
  /**
   * A tag question ("isn't it") or a "you know" tag.
   */
  static final NodePattern possiblyTagQuestion = NodePattern.or(
    Questions.possiblyTagQuestion,
    NodePattern.N.lemma("know").withDependent("nsubj", NodePattern.N.form("you")).withOnlyDependents(NodePattern.N.withHeadRelation("nsubj|punct")));

  /**
   * The pronoun of a tag question directly before the final question mark, as in "..., isn't it?"
   */
  static final NodePattern pronounBeforeQuestion = NodePattern.N.pos("PRP|EX").directlyBefore(NodePattern.N.form("\\?"))
    .directlyAfter(NodePattern.N.lemma("be|do|have|can|could|will|would|shall|should|may|might|must|not"));

  /**
   * Besides being a possible tag question, the node must hang after a "Main" clause by parataxis,
   * aux or conj with no earlier cc dependent, or be a root with such a clause as ccomp or advmod
   * before it. It must not come directly after punctuation other than a comma.
   */
  static final NodePattern attachedTagQuestion = Questions.possiblyTagQuestion.andOr(
    NodePattern.N.afterHead()
      .withHead("parataxis|aux|conj", EnglishTreePatterns.clause.markAs("Main"))
      .noDependents("cc", NodePattern.N.beforeHead()),
    NodePattern.ROOT.withDependent("ccomp|advmod", EnglishTreePatterns.clause.beforeHead().markAs("Main"))
  ).andNot(NodePattern.N.directlyAfter(NodePattern.PUNCT.andNot(CommonPatterns.comma)));

  /**
   * Matches a node that has no negation dependent under any relation.
   */
  private static final NodePattern noNegationDep = NodePattern.N.noDependents(".*", EnglishTreePatterns.negation);
  static final String MESSAGE = "Mismatched tag question verb?";

  static NodePattern pattern() {
    return attachedTagQuestion
      .noForm("ai")
      .and(CommonPatterns.afterSkipping(CommonPatterns.comma,
                                        NodePattern.N.markAs("Prev").andNot(NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("acl:relcl")))))
      .and((tag, match) -> {
        var clauseCandidates = match.getMarkedNode("Prev").hierarchy()
          .filter(c -> EnglishTreePatterns.clause.matches(c) && c.isBefore(tag)).toList();
        // A candidate clause without a subject gives no basis for choosing the tag, so the match
        // is dropped.
        if (clauseCandidates.stream().anyMatch(cl -> !cl.hasDependent("nsubj.*"))) return null;
        // The ordered set drops duplicate forms coming from several clauses while keeping the
        // order in which corrections are offered.
        LinkedHashSet<String> expectedTags = StreamEx.of(clauseCandidates)
          .flatCollection(c -> findExpectedQuestionTag(tag, c)).toCollection(LinkedHashSet::new);
        if (!expectedTags.contains(tag.lowForm())) {
          return match.withCorrectors(StreamEx.of(expectedTags).map(t -> NodeCorrector.replace(tag, t)).toList());
        }
        return null;
      })
      .message(MESSAGE);
  }

  private static List<String> findExpectedQuestionTag(Node tag, Node main) {
    Node finite = EnglishTreePatterns.findFiniteVerb(main);
    if (finite == tag) {
      return List.of(VerbInflectionNumber.Inflector.like(main).inflectDo());
    }
    // "have" counts as an auxiliary only when it is not the clause's main verb. In "She has left"
    // the tag takes "has"; in "She has a car" it takes a do form.
    boolean useAux = finite.hasLemma("be") || finite.hasPos("MD") || finite != main && finite.hasLemma("have");
    // A positive clause without an auxiliary and a positive tag with no contracted "not" after it
    // expect a negative "do" tag.
    if (!useAux && noNegationDep.matches(main) && noNegationDep.matches(tag) && !EnglishTreePatterns.contractedNot.matches(tag.nextNode())) {
      return List.of(VerbInflectionNumber.Inflector.like(finite).inflectDo() + "n’t");
    }
    if (useAux) {
      List<String> decontracted = ToggleContraction.decontractVerb(finite);
      if (decontracted.contains("am") && EnglishTreePatterns.contractedNot.matches(tag.nextNode())) {
        return List.of("are");
      }
      return decontracted;
    }
    // Reached for a negated clause or tag without an auxiliary, so the plain do form inflected
    // like the finite verb is expected.
    return List.of(VerbInflectionNumber.Inflector.like(finite).inflectDo());
  }
}
