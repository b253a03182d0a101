/*
 * Detects confusion between the two spellings of four Russian preposition-like phrases (в
 * течение/течении, в продолжение/продолжении, в отличие/отличии, в заключение/заключении) and
 * proposes the other spelling with a message. Each private method returns an or of two branches,
 * one for each direction of the error, and pattern() joins the four. Several branches share the
 * beforeDurable context test, which tags the matched node as Anchor so that nested sub-patterns
 * can refer to positions after it.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

class ComplexPrepositions {
  static NodePattern pattern() {
    return NodePattern.or(vTechenie(), vProdolzhenie(), vOtlichie(), vZaklyuchenie());
  }

  /**
   * The first branch flags «в заключении» before a durable phrase. The second flags «в заключение»
   * only when it is not before such a phrase and is attached as obl. It must also have an nmod
   * dependent matching Case.R.posPattern or a head with the lemma находиться or пробыть. Each
   * branch replaces only the noun, so «в» is kept.
   */
  private static NodePattern vZaklyuchenie() {
    return NodePattern.or(
      NodePattern.N.inFormSequence(1, "в", "заключении").reportEverythingTouched()
        .and(beforeDurable).correct(NodeCorrector.replace("заключение"))
        .message("Если имеется в виду «когда», пишется «в заключение»"),
      NodePattern.N
        .inFormSequence(1, "в", "заключение").reportEverythingTouched().andNot(beforeDurable).withHeadRelation("obl")
        .andOr(NodePattern.N.withDependent("nmod", Case.R.posPattern),
               NodePattern.N.withHead(NodePattern.N.lemma("находиться|пробыть")))
        .correct(NodeCorrector.replace("заключении"))
        .message("Если имеется в виду «где», пишется «в заключении»")
    );
  }

  /**
   * Branch one fires on «в отличии от» attached as obl to a head whose valences lack the вП
   * argument, and rewrites the noun to «отличие». Branch two catches «отличие» right after its «в»
   * case dependent when no nmod introduced by «от» follows, and proposes «отличии».
   */
  private static NodePattern vOtlichie() {
    return NodePattern.or(
      NodePattern.N.inFormSequence(1, "в", "отличии", "от").reportEverythingTouched()
        .withHead("obl", RussianValences.withoutArg("вП"))
        .correct(NodeCorrector.replace("отличие"))
        .message("В сравнениях пишется «в отличие от»"),
      NodePattern.N.form("отличие").includeIntoReport()
        .withDependent("case", NodePattern.N.directlyBeforeHead().form("в").includeIntoReport())
        .noDependents("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("от")))
        .correct(NodeCorrector.replace("отличии"))
        .message("Если речь об отличиях вне сравнений, пишется «в отличии»")
    );
  }

  private static NodePattern vTechenie() {
    // The regex matches fused spellings such as «втечение» and replaces them with two words. The
    // split spelling only has its noun replaced.
    NodePattern together = NodePattern.N.form("втечени[еи]");
    // Requires the following noun to have no case marker of its own after the anchor, so a noun
    // introduced by a different preposition is not read as this phrase's object.
    NodePattern noCase = NodePattern.N.noDependents("case", NodePattern.N.after("Anchor"));
    // For example, in «в течении часа» the next phrase is durable, so branch one rewrites
    // «течении» to «течение». «в течение реки» has a water lemma in one of the listed syntactic
    // roles, so it becomes «течении».
    return NodePattern.or(
      NodePattern.or(together.correct(NodeCorrector.replace("в течение")),
                     NodePattern.N.inFormSequence(1, "в", "течении").reportEverythingTouched()
                       .correct(NodeCorrector.replace("течение")))
        .and(beforeDurable)
        .message("Если имеется в виду «как долго», пишется «в течение»"),
      NodePattern.or(together.correct(NodeCorrector.replace("в течении")),
                     NodePattern.N.inFormSequence(1, "в", "течение").reportEverythingTouched()
                       .correct(NodeCorrector.replace("течении")))
        .markAs("Anchor")
        .directlyBefore(
          NodePattern.N.inPhrase(
            noCase.lemma("море|река|вода|ручей|поток|океан")
              .after("Anchor")
              .andOr(
                NodePattern.N.withDependent("nsubj").noPos("VB.*"),
                NodePattern.N.withHead("obl",
                                       NodePattern.or(NodePattern.N.lemma("быть|видеть|наблюдать|плавать"), NodePattern.N.pos("ADV").withDependent("nsubj"),
                                                      NodePattern.N.withDependent("cop")))
              )))
        .message("Если имеется в виду «где», пишется «в течении»")
    );
  }

  /**
   * Uses the same two-branch scheme as vTechenie, but the «в продолжении» reading needs only a
   * following noun from the path-or-text lemma list, with no extra role check.
   */
  private static NodePattern vProdolzhenie() {
    NodePattern together = NodePattern.N.form("впродолжени[еи]");
    NodePattern noCase = NodePattern.N.noDependents("case", NodePattern.N.after("Anchor"));
    return NodePattern.or(
      NodePattern.or(together.correct(NodeCorrector.replace("в продолжение")),
                     NodePattern.N.inFormSequence(1, "в", "продолжении").reportEverythingTouched()
                       .correct(NodeCorrector.replace("продолжение")))
        .and(beforeDurable)
        .message("Если имеется в виду «как долго», пишется «в продолжение»"),
      NodePattern.or(together.correct(NodeCorrector.replace("в продолжении")),
                     NodePattern.N.inFormSequence(1, "в", "продолжение").reportEverythingTouched()
                       .correct(NodeCorrector.replace("продолжении")))
        .markAs("Anchor")
        .directlyBefore(NodePattern.N.inPhrase(noCase.lemma("путь|дорога|книга|повесть|роман|рассказ").after("Anchor")))
        .message("Если имеется в виду «в чём», пишется «в продолжении»")
    );
  }

  /**
   * Matches an Anchor node that directly precedes a phrase whose head has no case marker after the
   * anchor. That head must be durable itself or have a durable conj dependent. Because class
   * initialization runs before any static method, this field is set before pattern() uses it.
   */
  private static final NodePattern beforeDurable =
    NodePattern.N.markAs("Anchor").directlyBefore(
      NodePattern.N.inPhrase(NodePattern.N.noDependents("case", NodePattern.N.after("Anchor")).after("Anchor").andOr(
        SemanticRules.durable,
        NodePattern.N.withDependent("conj", SemanticRules.durable)
      )));
}
