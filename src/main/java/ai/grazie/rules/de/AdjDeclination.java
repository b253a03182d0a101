/*
 * Decides, from dependency patterns around a German noun phrase head, which declension class (DEF,
 * IND or SOL) its adjectives follow, or null when the tree gives no clear answer. fromNPHead tries
 * the patterns in a fixed order, and the first match wins. findOwnDet picks the word acting as
 * determiner: it skips det dependents matched by nonDet and accepts an nmod or nummod that
 * misparsedDet matches. The static patterns build on each other, with nonDet feeding both
 * findOwnDet and withDefiniteDeterminer.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import com.google.common.collect.Iterables;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * Detect adjective's declination type based on its native article/pronoun.
 */
enum AdjDeclination {
  DEF, IND, SOL;

  /**
   * Contracted preposition and article forms such as "im", "zum", "ins", split by the case they
   * govern; anyFusedPreposition counts both as a definite determiner.
   */
  static final NodePattern datFusedPreposition = NodePattern.N.form("am|aufm|beim|im|vom|vorm|zu[mr]|(ue|ü)berm|unterm|hinterm");
  static final NodePattern accFusedPreposition = NodePattern.N.form("ans|ins|ums|aufs|(ue|ü)ber[ns]|f(ue|ü)rs");
  static final NodePattern anyFusedPreposition = NodePattern.or(datFusedPreposition, accFusedPreposition);

  static final NodePattern adjDetAmbiguity = NodePattern.N.form("(s(ä|ae)mtliche|solche|andere|beide)[mnsr]?");
  /**
   * Matches heads with a det or amod from adjDetAmbiguity (e.g. "beide", "solche") plus another
   * amod not marked Ambig, or heads reached as amod through conj; the Ambig mark stops the second
   * check from matching the same word. fromNPHead returns null for these.
   */
  static final NodePattern ambiguous = NodePattern.N.withDependent("det|amod", adjDetAmbiguity.markAs("Ambig"))
                                   .andOr(NodePattern.N.withDependent("amod", NodePattern.not(NodePattern.N.alreadyMarkedAs("Ambig"))),
                                          CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("amod")));
  /**
   * "der" whose head is first in its phrase after commas or a conjunction, hangs under an acl and
   * has an amod ending in e, er or em; such a "der" is excluded from definite determiners.
   */
  private static final NodePattern possiblyMisparsedRelativePronoun = NodePattern.N.form("der")
    .withHead(GermanTreePatterns.firstInPhraseAfterCommasOrConj.withHead(NodePattern.N.withHeadRelation("acl")).withDependent("amod", NodePattern.N.form(".*e[rm]?")));
  private static final NodePattern possiblyNonAgreeingAdj = NodePattern.N.beforeHead().withDependent("conj",
                                                                                                     NodePattern.N.form("(ander|ähnlich).*").withOnlyDependents(NodePattern.N.withHeadRelation("cc")));
  /**
   * Alternatives for words that do not act as determiners; matching any one excludes the word in
   * findOwnDet and withDefiniteDeterminer. They cover, e.g., "das" before an amod ending in "-es"
   * in copular or root clauses, "ihr" after a finite verb or in address, words placed after their
   * head, words whose only readings are noun, personal pronoun or verb, and forms such as
   * "dessen", "deren", "denen".
   */
  static final NodePattern nonDet = NodePattern.or(
    NodePattern.N.form("das")
      .directlyBefore(NodePattern.N.withHeadRelation("amod").form(".+es")).markAs("Das")
      .directlyAfter(NodePattern.or(
        NodePattern.N.withHead(
          "cop|aux(:pass)?|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis",
          CommonPatterns.possiblySkipUp("cop|aux(:pass)?",
                                        NodePattern.N.noDependents("[cn]subj(:pass)?|expl")
                                          .and(CommonPatterns.possiblySkipDown("nsubj(:pass)?|i?obj|obl|nmod|compound",
                                                                               NodePattern.N.withDependent("det", NodePattern.N.alreadyMarkedAs("Das")))))
        ),
        NodePattern.ROOT.andOr(NodePattern.N.lemma("sein"), // das hübsch. ; das schüchterne Mädchen. -> das mustn't be followed by 'Mädchen' which is not the root
                               NodePattern.N.pos("VER:[123].*").noDependents("nsubj(:pass)?|expl")
        ).noDependents("dep")
      )),

    NodePattern.N.form("der")
      .withNextSibling(
        NodePattern.N.form(".+er").withHead("amod", NodePattern.N.pos("SUB:GEN.*").andNot(NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.withDependent("case"))))
      )
      .directlyAfter(NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.lemma("ähneln")))
      .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("case"))), // 'Er war er.' vs 'Er wie er'
    NodePattern.N.form("die")
      .directlyAfter(NodePattern.N.pos("SUB.*PLU.*").directlyAfter(NodePattern.N.withHeadRelation("mark")))
      .withNextSibling(NodePattern.N.withHead("amod", CommonPatterns.closestDepToHead.beforeHead().pos("SUB.*PLU.*").withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.withHeadRelation("csubj:pass"))).form(".+e")),
    NodePattern.N.pos("ART:DEF.*").markAs("Det")
      .withHead(NodePattern.N.withDependent("det", NodePattern.not(NodePattern.N.alreadyMarkedAs("Det")).pos("ART:DEF.*"))),
    NodePattern.N.afterHead(), // das der, das die, die das, die der
    NodePattern.N.form("ihr").andOr(
      NodePattern.N.directlyAfter(NodePattern.N.pos("VER:[123].*")), // Worüber macht ihr sich Sorgen?
      NodePattern.N.withHead(NodePattern.or(NodePattern.N.withHeadRelation("vocative|parataxis|appos"), NodePattern.ROOT).pos("SUB:NOM:PLU.*")).directlyBeforeHead() // Ihr Mädchen, Du Tollpatsch
    ),
    NodePattern.N.lemma("beid").withNextSibling(NodePattern.N.pos("ART:DEF.*")), // Besten Dank an Euch beide für das viele Feedback und die der Gasse erewiesene Ehre.
    NodePattern.N.onlyPos("(SUB|PRO:PER|VER):.*").noForm("ihr"),
    possiblyMisparsedRelativePronoun,
    NodePattern.N.pos("ADJ.*").noPos("(PRO|ART).*"),
    NodePattern.N.form("[wd]essen|deren|denen|solch"),
    NodePattern.N.pos("ART:DEF.*").withDependent("punct", CommonPatterns.comma).andNot(NodePattern.N.withHead("det", CommonPatterns.severalDependents("amod"))),
    NodePattern.N.inFormSequence(0, 1, "ein", "bi(ss|ß)chen|wenig|paar"),
    NodePattern.N.withHead("det", NodePattern.N.withDependent("amod", possiblyNonAgreeingAdj)), // Welchen der drei verschiedenen Lederstile findest Du besten?
    NodePattern.N.form("alle.?").directlyAfterHead().withHead("det", NodePattern.N.pos("PRO.*")), // "euch alle selig zu preisen" but not "alle Mittel sind erlaubt"
    NodePattern.N.lemma("beid").withHead(NodePattern.N.withDependent("conj", NodePattern.not(GermanTreePatterns.clause)))
  );

  /**
   * Definite-like det or amod forms (articles, dies-, jed-, welch-, all-) unless nonDet or the
   * relative-pronoun case applies; "manche" only on a head with no plural reading; a fused
   * preposition as case; or an amod governing a "zu" marker, with sibling checks on both.
   */
  private static final NodePattern withDefiniteDeterminer = NodePattern.or(
    NodePattern.N.withDependent("det|amod", NodePattern.N.form("der|die|das|des|dem|den|diese.?|d..selbe.?|je[dn]e.?|welche.?|alle.?").andNot(possiblyMisparsedRelativePronoun).andNot(nonDet)),
    NodePattern.N.noPos(".*PLU.*").withDependent("det|amod", NodePattern.N.form("manche.?")),
    NodePattern.N.withDependent("case", anyFusedPreposition),
    NodePattern.N.withDependent("amod", NodePattern.N.withDependent("mark", NodePattern.N.form("zu").andNot(NodePattern.N.withPrevSibling(NodePattern.N))).andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("amod"))))
  );
  /**
   * Forms such as "ein", "meinen", "kein", "ihre", "unser", "eure" give IND.
   */
  private static final NodePattern indefiniteDeterminer = NodePattern.N.form("[mdsk]?eine?.?|ihre?.?|unse?re?.?|euere?.?|eure.?");

  private static final NodePattern solDeclensionDet = NodePattern.N.lemma("viel|einig|wenig|andere");
  /**
   * A nummod or an amod such as "viele" gives SOL, but only when the head has no own determiner.
   */
  private static final NodePattern withSolDeclension = NodePattern.or(NodePattern.N.withDependent("nummod"), NodePattern.N.withDependent("amod", solDeclensionDet));

  private static final NodePattern misparsedDet = NodePattern.N.beforeHead().pos("PRO:IND.*").noDependents("det|case"); // '{Unsere drei} Hunde' parsed as a pronomial use of the possessive pronoun

  static final NodePattern recognizableGenitive = NodePattern.or(NodePattern.N.withDependent("det.*|amod"), NodePattern.N.onlyPos("SUB.*GEN.*"));

  static final NodePattern wegen = NodePattern.N.form("wegen");
  static final NodePattern anStatt = NodePattern.N.form("(an)?statt");
  static final NodePattern waehrend = NodePattern.N.form("w(ae|ä)hrend");
  static final NodePattern recognizableGenOrDatPreposition = NodePattern.or(wegen, anStatt, waehrend);

  /**
   * A conjunct takes its head's class only if that head is an argument or root nominal, has no cop
   * and passes the case checks. It is rejected when it lacks visible genitive marking and its head
   * is governed by "wegen", "statt" or "während", which allow either genitive or dative.
   */
  static final NodePattern featureSharingConj = NodePattern.N.markAs("Conj")
    .withHead("conj", NodePattern.N.withHeadRelation("nsubj.*|i?obj|obl.*|nmod.*|root").withPhraseStart(NodePattern.N.noForm(":")).noDependents("appos", NodePattern.N.before("Conj"))
                  // Do not propagate 'genitive' through `in` in 'Innere und öffentliche Sicherheit.'
                  // Do not propagate 'dative' through `am` in 'Absprung und Ankunft am nächsten Flughafen', but do in 'Anreise und Unterkunft an diesem Strand'
                  .andOr(NodePattern.N.noDependents("case"), NodePattern.N.withDependent("case", NodePattern.N.noForm("am").markAs("case")).noDependents("case", NodePattern.not(NodePattern.N.alreadyMarkedAs("case")))))
    .noDependents("cop")
    .andNot(NodePattern.not(recognizableGenitive).withHead(NodePattern.N.withDependent("case", recognizableGenOrDatPreposition)));

  /**
   * Heads under xcomp or obl with a case dependent and an nmod or det from
   * Capitalization.etwasNichtsVielWenig; fromNPHead tests this first, so it yields SOL before any
   * determiner test.
   */
  static final NodePattern substantivatedNeutralAdj = NodePattern.N.withHeadRelation("xcomp|obl").withDependent("case").withDependent("nmod|det", Capitalization.etwasNichtsVielWenig);

  /**
   * For "im großen Haus", the head's case "im" matches withDefiniteDeterminer and gives DEF before
   * any det lookup. Otherwise the own det decides SOL or IND, and ambiguous heads yield null.
   */
  @Nullable
  static AdjDeclination fromNPHead(Node main) {
    if (substantivatedNeutralAdj.matches(main)) {
      return SOL;
    }
    if (withDefiniteDeterminer.matches(main)) {
      return DEF;
    }

    var det = findOwnDet(main);
    if (solDeclensionDet.matches(det) || det == null && withSolDeclension.matches(main)) {
      return SOL;
    }
    if (indefiniteDeterminer.matches(det)) {
      return IND;
    }

    if (ambiguous.matches(main)) {
      return null;
    }

    // Without any determiner the default is SOL; a det that matched no class leaves null.
    AdjDeclination ownResult = det == null ? SOL : null;
    // Recurses up one conj step per call: if the head yields SOL the conjunct keeps SOL, but DEF
    // or IND disagrees with it and null is returned.
    if (det == null && GermanTreePatterns.findPreposition(main) == null && featureSharingConj.matches(main)) {
      AdjDeclination headDeclination = fromNPHead(main.head());
      return headDeclination == ownResult ? ownResult : null;
    }
    return ownResult;
  }

  /**
   * Prefers the first det dependent not matched by nonDet, then the last nmod before main, then
   * the first nummod, each of the latter two only if misparsedDet matches it; null if none
   * qualifies.
   */
  @Nullable
  static Node findOwnDet(Node main) {
    Node det = main.findDependents("det.*").stream().filter(NodePattern.not(nonDet)::matches).findFirst().orElse(null);
    // getLast with a null default covers the case where no nmod stands before main.
    Node nmod = main.hasDependent("nmod") ? Iterables.getLast(StreamEx.of(main.findDependents("nmod")).filter(dep -> dep.isBefore(main)), null) : null;
    Node nummod = main.hasDependent("nummod") ? main.findDependents("nummod").get(0) : null;
    return det != null ? det : misparsedDet.matches(nmod) ? nmod : misparsedDet.matches(nummod) ? nummod : null;
  }


}
