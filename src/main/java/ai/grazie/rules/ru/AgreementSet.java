/*
 * Builds, around one noun-like head node, the set of words that must share its inflection:
 * attributive modifiers, relative pronouns and subject predicates. It then checks that their
 * InflectedForm sets unify and, if they do, checks the head's case against what its preposition,
 * governing word or context allows. create() drops heads and predicates whose parse the many
 * NodePattern exceptions mark as doubtful, collects the candidate nodes, and hands them to the
 * constructor. The constructor records each tagged node's forms in node2Features and computes
 * possibleCases once. check() runs agreement and then government; each returns a NodeMatch
 * carrying correctors built by imposeFeatures, or null when nothing is reported.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.Argument;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.MessageUtil;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;

/**
 * Controls noun phrase agreement and government.
 * For instance, it ensures that all adjectives agree with the noun, the verb agrees with the subject,
 * or the final phrase corresponds to the required preposition's argument.
 */
class AgreementSet {
  /**
   * Roles in which building an agreement set can pay off: a nominal argument, modifier or root; a
   * head with amod/det dependents that is not itself an advmod/det/amod; a word with a case
   * dependent; or a nominal or adjectival word with a subject. The first, third and fourth
   * alternatives are wrapped in possiblyConj.
   */
  final static NodePattern checksMakeSense =
    NodePattern.or(possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound|root")),
                   N.withDependent("amod|det").andNot(possiblyConj(N.withHeadRelation("advmod|det|amod"))),
                   possiblyConj(N.withDependent("case")),
                   N.pos("NN.*|ADJ.*").and(possiblyConj(N.withDependent("nsubj(:pass)?"))));

  /**
   * When the subject's predicate matches any alternative, create() returns null and no set is
   * built. The alternatives are мочь/должен over a copular complement, NN:-tagged predicates, тот,
   * expletive constructions, positive or ordinal adjectives with an это/то subject and no copula,
   * and есть with a PNN-tagged subject.
   */
  private static final NodePattern isCopulaPredicate = NodePattern.or(
    N.lemma("мочь|должен").withDependent("obl|xcomp", N.withDependent("cop")),
    N.pos("NN:.*"),
    N.lemma("тот"),
    N.withDependent("expl").withDependent("nsubj.*"),
    N.pos("ADJ:(MPR|Posit).*|Ord.*").noDependents("cop").withDependent("nsubj", N.form("э?то")),
    N.withDependent("cop", N.form("есть")).withDependent("nsubj.*", N.pos("PNN.*"))
  );

  /**
   * An ADV-tagged head with a subject placed after it and no cop/aux dependents; create() then
   * keeps the set but drops the predicate, so only modifiers and relatives are checked.
   */
  private static final NodePattern advMisparsedAsCopula = N.pos("ADV").withDependent("nsubj.*|csubj.*", N.afterHead()).noDependents("cop|aux.*");

  /**
   * A subject-relation main that matches here does not get its head used as a predicate. That
   * happens when main carries mark or cop itself, or when its head is a finite non-infinitive verb
   * with a VB-tagged auxiliary, or a first-person-singular introductory verb without
   * xcomp/ccomp/obj/obl.
   */
  private static final NodePattern nonSubject = NodePattern.or(
    N.withDependent("mark|cop"),
    N.withHead("nsubj.*", NodePattern.or(
      RussianTreePatterns.finiteVerb.andNot(RussianTreePatterns.infinitive)
        .withDependent("aux.*", N.pos("VB.*")),
      IntroductoryConstructions.firstPersonSgVerbIntro
        .noDependents("xcomp|ccomp|obj|obl")
    )));

  /**
   * A node whose previous sibling, looked up on either side of the head, is PT-tagged; create()
   * abandons the whole set if any collected adjective matches.
   */
  private static final NodePattern possibleParticipleArgument = N.withPrevSiblingIncludingOtherSide(N.pos("PT.*"));

  /**
   * A Case.T-tagged adjective or participle with a cop or aux:pass dependent, or an xcomp that is
   * not a clause; the copula-like node is marked "CopLike". calcPossibleCases reads that mark to
   * restrict main to Case.T, and create() passes a null predicate head for such predicates so that
   * only the finite part is agreed.
   */
  private static final NodePattern instrPredicate = Case.T.posPattern.andOr(
    N.pos("(ADJ|PT).*").and(possiblyConj(N.withDependent("cop|aux:pass", N.markAs("CopLike")))),
    N.withHead("xcomp", N.markAs("CopLike")).andNot(RussianTreePatterns.clause)
  );

  /**
   * Bare плохо/хорошо with a subject matching Case.Nom.posPattern and no copula.
   * predicateAllowedToDisagree reuses it to exempt such predicates, shouldCheckEvaluativeAgreement
   * decides when that exemption is lifted, and getArgumentCases drops Case.V for such a head.
   */
  private static final NodePattern goodBadAllowedToDisagree =
    N.form("плохо|хорошо")
    .withDependent("nsubj", Case.Nom.posPattern).noDependents("cop")
    .trace("evaluative predicate neither agrees with its subject nor governs an accusative object");

  /**
   * Restricts the evaluative predicate to one that is not CommonPatterns.lastToken, so a
   * sentence-final хорошо is never treated as an evaluation.
   */
  private static final NodePattern finishedEvaluation = goodBadAllowedToDisagree.andNot(CommonPatterns.lastToken);

  /**
   * In shouldCheckEvaluativeAgreement, an inanimate subject of such an evaluation is still checked
   * against the predicate, as long as no dash lies between them.
   */
  private static final NodePattern evaluatedThing =
    N.pos("NN:Inanim.*").withHead("nsubj", finishedEvaluation)
    .trace("школа хороша: an inanimate subject is evaluated by a short adjective");

  /**
   * calcPossibleCases restricts a main matching this to Case.D, citing the predicate as the
   * reason; the predicate must also have an advmod or obl dependent.
   */
  private static final NodePattern evaluativeExperiencer =
    N.pos("NN:Anim.*").noPos("NN:Inanim.*").withHead("nsubj", finishedEvaluation.withDependent("advmod|obl"))
    .trace("детям здесь хорошо: an animate subject of a circumstantial evaluation is its dative experiencer; «дети хорошо» is a colloquial state");

  /**
   * Predicate heads exempt from subject agreement. In ComplexPredicate.from a match here drops the
   * head, and possibly an impersonal copula, so that only the finite part stays checked. The
   * alternatives include prepositional predicates, это/то, adverb-like or comparative forms,
   * copulas это/есть/будет, numerals and a few predicative neuter adjectives. хорошо/плохо pass
   * only through goodBadAllowedToDisagree.
   */
  private static final NodePattern predicateAllowedToDisagree = NodePattern.or(
    N.withDependent("case|mark", N.pos("PREP")),
    N.form("э?то"),
    N.pos("ADV|ADJ:Short:Neut|ADJ:Comp").noForm("согласно|жалко").andOr(N.noForm("плохо|хорошо"), goodBadAllowedToDisagree)
      .andNot(N.pos("PT_Short:.*")),
    N.withDependent("cop", N.form("это|есть")),
    not(N.pos("ADJ:Short.*")).withDependent("cop", N.form("будет")),
    N.pos("ADJ:Short.*").pos("ADV").withDependent("obl", RussianTreePatterns.whPhrase),

    N.pos("Num.*"),
    N.withDependent("nummod.*"),

    N.form("святое|важное|главное|необходимое|нужное").trace("predicative neuter adjectives: сон — святое"),
    N.pos("ADJ:.*:Neut.*").withDependent("det", N.form("самое")).trace("сон — самое приятное")
  );

  /**
   * A non-pronoun predicate (раз, or any non-adverb) with a быть copula and an это/то subject;
   * ComplexPredicate.from returns null for it, so no subject-verb check at all.
   */
  private static final NodePattern complexPredicateAllowedToDisagree =
    N.noPos("PNN.*").andOr(N.form("раз"), N.noPos("ADV")).withDependent("cop", N.lemma("быть")).withDependent("nsubj.*", N.form("э?то"));

  /**
   * A word directly after an nmod noun; part of nonMain, so such a word never heads its own set.
   */
  private static final NodePattern compoundAmbiguity = N.directlyAfter(N.pos("NN.*").withHeadRelation("nmod"));

  /**
   * все/всё without dependents. takeAdjective rejects it after its head or before another det of
   * the same head, and nonMain rejects it as the subject of a root.
   */
  private static final NodePattern loneAll = N.form("вс[её]").noDependents();

  /**
   * A transitive PT-tagged word placed before a Case.V-tagged head it modifies as amod. It is not
   * taken as an adjective, and a main carrying such an amod skips the government check.
   */
  private static final NodePattern misparsedParticipleObject = N.beforeHead().pos("PT:.*:TRANS.*").withHead("amod", Case.V.posPattern);

  /**
   * A pronoun or MPR adjective after its head, attached as det or conj to a word whose subject is
   * a wh-word; it is rejected both as an adjective and as a main.
   */
  private static final NodePattern misparsedElaborativeAppos =
    N.pos("PNN.*|ADJ:MPR.*").afterHead().withHead("det|conj", N.withDependent("nsubj.*|csubj.*", RussianTreePatterns.whWord))
      .trace("что в X, то же самое или нет");

  /**
   * The form тех. specializedFixes may turn a lone тех into "тех.", and takeAdjective skips тех
   * when it is glued to a following dot before its head.
   */
  private static final NodePattern tech = N.form("тех");

  /**
   * Filter on candidate modifiers, applied both to main's direct dependents and to their nested
   * det/amod/conj dependents. It accepts short, positive and MPR adjectives and PT-tagged words
   * without clause-like dependents, then subtracts the listed parse ambiguities and fixed
   * expressions such as в том числе, hyphen compounds, кое-, сам and words before Latin text or
   * numbers.
   */
  private static final NodePattern takeAdjective =
    N.pos("ADJ:(Short|Posit|MPR).*|PT.*")
      .noDependents("acl:relcl|mark|cop|nsubj.*|case|aux:pass")
      .noDependents("obl", N.inFormSequence(2,"в", "том", "числе")) //в том числе
      .andNot(misparsedParticipleObject)
      .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE).withDependent("conj"))
      .andNot(N.form("ко[йе]").withDependent("fixed"))
      .andNot(N.afterHead().directlyAfter(RussianTreePatterns.openingQuotations))
      .andNot(N.markAs("Det").withHead("det", N.withDependent("case", N.beforeHead().after("Det"))))
      .andNot(N.withHead("det", N.pos("ADJ:Short.*")))
      .andNot(N.withHead("det", N.pos("ADJ:Posit.*").withHeadRelation("acl.*")))
      .andNot(misparsedElaborativeAppos)
      .andNot(tech.noSpaceAfter().beforeHead().directlyBefore(CommonPatterns.dot))
      .andNot(N.lemma("сам").andOr(
        N.directlyBefore(N.lemma("быть")),
        N.inFormSequence(0, ".*", "по", "себе").withHead("amod", N.withDependent("nsubj")),
        N.directlyAfter(N.pos("NN.*")).directlyBefore(N.pos("NN.*"))
      ))
      .andNot(N.pos("ADV").withHead("amod", N.pos("ADJ.*")))
      .andNot(N.directlyBefore(CommonPatterns.latinOrNumber))
      .andNot(loneAll.andOr(N.afterHead(), N.markAs("All").withHead(N.withDependent("det", N.after("All")))))
      .andNot(custom(AgreementSet::isAmbiguousAdjLike))
      .andNot(N.form("кое").directlyBefore(CommonPatterns.noSpaceHyphen))
      .andNot(
        N.pos(".*PL:Nom").markAs("Acl")
          .withHead("acl", N.withHead("obl", N.withDependent("nsubj", N.pos(".*PL:Nom").before("Acl"))))
          .trace("misattached subj acl")
      );
  /**
   * main has a case dependent and is nmod/obl of a positive adjective; seemsAmodNmodAmbiguity uses
   * it to skip reports when the first adjective already fits an allowed case.
   */
  private static final NodePattern possibleAmodNmodAmbiguity =
    N.withDependent("case").withHead("nmod|obl", N.pos("ADJ:Posit.*"));

  /**
   * Neuter-tagged words or third-person singular past/real/future verbs; isImpersonalClause and
   * unrelatedClauseConj rely on it.
   */
  private static final NodePattern impersonalPredicate = N.pos(".*:Neut.*|VB:(Past|Real|Fut):.*:Sin:P3");
  
  /**
   * When main matches (it is a conjunct, or the object of a conj-attached verb whose head has its
   * own object), checkRelativeAgreement adds singular to relatives after main, allowing a singular
   * relative with coordinated nouns.
   */
  private static final NodePattern allowedSgRelative =
    NodePattern.or(N.withHeadRelation("conj"), N.withHead("obj", N.withHead("conj", N.withDependent("obj"))));
  
  /**
   * For an adjective matching this, checkAdjectiveAgreement adds plural to its forms so that a
   * singular modifier can agree with a plural or coordinated main; каждый after its head and det
   * of вы count too.
   */
  private static final NodePattern allowedSgAdjWithPluralMain =
    NodePattern.or(
      N.withHeadRelation("conj"),
      N.withDependent("conj"),
      N.withHead("amod", N.withHead("conj", N.pos("ADJ.*"))),
      N.lemma("каждый").afterHead().withHeadRelation("det"),
      N.withHead("det", N.lemma("вы"))
    );
  /**
   * A conjunct noun with no det/amod of its own, which may therefore share a plural modifier
   * placed on the first conjunct.
   */
  private static final NodePattern npAllowingDetachablePluralAdjs = N.pos("NN.*").withHeadRelation("conj").noDependents("det|amod");
  /**
   * For an adjective matching this, checkAdjectiveAgreement adds singular to its forms. That
   * covers a plural modifier before a head coordinated with a bare noun, or a post-head modifier
   * next to a conjunct.
   */
  private static final NodePattern allowedPluralAdjWithSgNoun =
    NodePattern.or(
      N.beforeHead().withHead("det|amod", NodePattern.or(
        N.withDependent("conj", npAllowingDetachablePluralAdjs),
        N.withHeadRelation("conj").withNextSibling(npAllowingDetachablePluralAdjs))),
      N.afterHead().withHeadRelation("det|amod|acl.*").andOr(N.withHead(N.withHeadRelation("conj")), N.withPrevSibling(N.withHeadRelation("conj")))
    );

  /**
   * A conjunct whose phrase begins with не, or with a comma directly before не; isAmbiguousAdjLike
   * treats a following modifier of such a head as ambiguous.
   */
  private static final NodePattern misparsedAppos = N.withHeadRelation("conj").withPhraseStart(NodePattern.or(N.form("не"), comma.directlyBefore(N.form("не"))));
  /**
   * Gate for fixCase: main is not a conjunct, or it is the last word and every cc dependent it has
   * is и.
   */
  private static final NodePattern noConjAmbiguities =
    NodePattern.or(not(N.withHeadRelation("conj")), lastWord.noDependents("cc", not(N.form("и"))));
  /**
   * An nmod set off by punctuation at its phrase start, carrying a mark, or containing a dashed
   * nmod; such a word's case is not taken from valences or from its head.
   */
  private static final NodePattern nonGovernableNmod =
    N.withHeadRelation("nmod")
      .andOr(N.withPhraseStart(NodePattern.or(PUNCT, N.directlyAfter(PUNCT))), N.withDependent("mark"), N.withDependent("nmod", N.withDependent("punct", RussianTreePatterns.dashes)));

  /**
   * An nmod after its head that is not set off; hasPrepAround ignores a preposition found inside
   * such a phrase.
   */
  private static final NodePattern postfixNmod = N.afterHead().withHeadRelation("nmod").andNot(nonGovernableNmod);

  /**
   * A Case.P-tagged root fragment framed by a leading dash or quotation, or a closing quotation,
   * where the preposition is only implied by the dialogue.
   */
  private static final NodePattern elidedPrepFragmentRoot = Case.P.posPattern.and(
    ROOT.andOr(N.withPhraseStart(NodePattern.or(RussianTreePatterns.dashes, RussianTreePatterns.anyQuotation)), N.withPhraseEnd(RussianTreePatterns.anyQuotation)));
  private static final NodePattern elidedPrepFragment = NodePattern.or(
    elidedPrepFragmentRoot,
    Case.P.posPattern.withHead("conj", elidedPrepFragmentRoot)
  ).trace("elided preposition in a dialogue reply fragment: Не похожем, а таком же");

  /**
   * Contexts where a preposition is nearby even though findPreposition found none. A match keeps
   * Case.P in calcPossibleCases and stops checkGovernment from adding a preposition. The cases are
   * an elided-preposition fragment, a case-marked phrase around the node, a split "классе в
   * третьем", a preposition on a preceding Latin word, a preceding conj/appos sibling with a
   * preposition, or word-internal punctuation anywhere before the node.
   */
  private static final NodePattern hasPrepAround = NodePattern.or(
    elidedPrepFragment,
    N.inPhrase(N.withDependent("case")).andNot(postfixNmod),
    N.markAs("Head").withDependent("amod|nmod", Case.P.posPattern.pos("(ADJ|Ord).*").afterHead().withDependent("case", N.directlyAfter("Head")))
      .noDependents(N.beforeHead())
      .trace("классе в третьем"),
    N.directlyAfter(CommonPatterns.latin.and(CommonPatterns.possiblySkipUp("flat.*", N.withDependent("case")))),
    N.afterHead().withPrevSibling(
      N.afterHead().andOr(N.withHeadRelation("conj|appos"), N.noPos()).andOr(N.withDependent("case"), N.directlyAfter(N.withHeadRelation("case")))),
    custom(n -> n.back().anyMatch(RussianTreePatterns.wordInternalPunctuation::matches))
  );

  /**
   * An argument or nmod with an earlier argument sibling after the same head, or whose head has an
   * xcomp; its attachment is uncertain, so valence cases are not imposed.
   */
  private static final NodePattern npAttachmentAmbiguity =
    N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound").andOr(
      N.withPrevSibling(N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound").afterHead()),
      N.withHead(N.withDependent("xcomp")));

  /**
   * A Case.R-tagged obj/iobj whose head has an ADV subject; it blocks valence-based cases.
   */
  private static final NodePattern splitSubjectPart = Case.R.posPattern.withHead("i?obj", N.withDependent("nsubj", N.pos("ADV")));
  /**
   * Objects of verbs lacking a "В" argument but taking a dative experiencer, and subjects of verbs
   * lacking an "И" argument but having an iobj. These are positions where RussianValences can
   * disagree with the parse, so valence cases are not imposed.
   */
  private static final NodePattern possiblySwappedRoles = NodePattern.or(
    N.withHead("obj", RussianValences.withoutArg("В").and(RussianValences.datExperiencer).withDependent("iobj|nsubj")),
    N.withHead("nsubj", RussianValences.withoutArg("И").withDependent("iobj"))
  ).trace("subject/object roles possibly swapped");

  /**
   * Gate for getKnownStructureCases. It needs an argument relation to a head that has no
   * flat:foreign dependent and is not itself cop, the node must lack cop and a чем mark, and none
   * of the listed ambiguities may apply.
   */
  private static final NodePattern mayUseStructureCases =
      N.withHead("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound", N.noDependents("flat:foreign").noHeadRelation("cop"))
          .noDependents("cop")
          .noDependents("mark", N.form("чем"))
          .andNot(nonGovernableNmod)
          .andNot(npAttachmentAmbiguity)
          .andNot(splitSubjectPart)
          .andNot(possiblySwappedRoles);

  /**
   * A relative predicate conjoined after a clause that itself modifies an argument of another
   * clause; checkRelativeAgreement returns this match instead of a plain mismatch, so such a
   * relative stays silent.
   */
  private static final NodePattern relMainClauseConjAmbiguity = N.afterHead().withHead("conj",
                                                                                       N.afterHead().withHead("acl:relcl",
                                                                                                              N.afterHead().withHead("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound", RussianTreePatterns.clause)));

  /**
   * A PT-tagged acl of a subject, with an advmod after it; possiblyMisparsedSiblings treats it, as
   * the first pre-main adjective, as a possible predicate.
   */
  private static final NodePattern mainClauseCopula_participle_ambiguity =
    N.pos("PT.*").withHead("acl", N.withHeadRelation("nsubj")).withDependent("advmod", N.afterHead());

  /**
   * Message used for every agreement report; checkGovernment writes its own texts.
   */
  static final String AGREEMENT_MESSAGE = "Нарушено согласование?";

  /**
   * When main is a conjunct matching any of these, findPreposition does not inherit the head
   * conjunct's preposition. Examples are clauses, an earlier conjunct with its own preposition,
   * никакой, a slash, an instrumental predicative adjective, or a Case.T conjunct beside для/к/по.
   */
  private static final NodePattern ignoreHeadPrep = NodePattern.or(
    RussianTreePatterns.clause, N.withDependent("ccomp"), N.withDependent("det", N.lemma("никакой")),
    hasPreviousConjunct(NodePattern.or(RussianTreePatterns.clause, N.withDependent("case"))),
    N.withHead("conj", N.withDependent("nmod", N.noPos())),
    N.withDependent("punct", N.form("/")),
    N.withPrevSibling(N.withHeadRelation("acl:relcl")),
    Case.T.posPattern.and(N.pos("ADJ.*")).trace("predicative adjective: остаться в тонусе, крепкими, сильными"),
    Case.T.posPattern.withHead("conj", N.withDependent("case", N.form("для|ко?|по"))).trace("instrumental alternative to preposition-governed conjunct: жил для семьи и работой")
  );

  /**
   * A subject or obl whose head is itself an acl, or an obl after an object sibling;
   * isAmbiguousAdjLike treats modifiers of such heads as ambiguous.
   */
  private static final NodePattern relclAttachmentAmbiguity = NodePattern.or(
    N.withHead("nsubj.*|obl", N.withHeadRelation("acl.*")),
    N.withHeadRelation("obl").withPrevSibling(N.withHeadRelation("obj").afterHead())
  );

  /**
   * calcPossibleCases returns allCases for a node with more than one case/mark dependent.
   */
  private static final NodePattern severalPrepositions = CommonPatterns.severalDependents("case|mark");
  /**
   * A subject, possibly reached through a conjunct; calcPossibleCases then restricts to Case.Nom
   * with a set member as the reason.
   */
  private static final NodePattern isSubject = possiblyConj(N.withHeadRelation("nsubj.*"));
  /**
   * A direct object, possibly through a conjunct; calcPossibleCases limits it to Case.R/Case.V
   * when either is present and there is no preposition.
   */
  private static final NodePattern isObject = possiblyConj(N.withHeadRelation("obj"));

  /**
   * An amod что before its head, as in "что за …"; fixCase stays silent when the preposition is
   * за.
   */
  private static final NodePattern chtoZa = N.withDependent("amod", N.form("что").beforeHead());

  /**
   * An adjective with an а coordinator whose head is modified by a preceding не;
   * checkAdjectiveAgreement accepts it even when unification fails.
   */
  private static final NodePattern aNeAdj = N.withDependent("cc", N.form("а")).withHead("det|amod", N.withDependent("advmod", N.form("не").beforeHead()));
  private static final NodePattern byl = N.form("был");

  /**
   * кто as root or subject head; nonMain uses it together with a following был.
   */
  private static final NodePattern ktoAsHead = N.withHead("root|nsubj", N.form("кто"));
  /**
   * Unmarked post-head nmod without case/mark; calcPossibleCases restricts it to Case.R when that
   * case is on it.
   */
  private static final NodePattern postfixNoPrepNmod = postfixNmod.noDependents("case|mark");

  /**
   * A PT-tagged word with punctuation and some non-punctuation dependent;
   * possiblyMisparsedSiblings stops collecting post-main adjectives at the first such word.
   */
  private final static NodePattern separatedParticiplePhrase = N.pos("PT.*").withDependent("punct").withDependent(".*", not(PUNCT));

  /**
   * Reason attached to restrictions that come from context rather than a specific word. fixCase
   * compares the reason with the same text to pick "Здесь нужна форма …" over "Слово … требует …".
   */
  private static final String CONTEXT = "Контекст";
  /**
   * Fallback restriction listing every Case, used when several prepositions apply or when the
   * computed set ends up empty.
   */
  private static final FeatureRestriction<Case> allCases = new FeatureRestriction<>(CONTEXT, EnumSet.allOf(Case.class));

  /**
   * кто/что directly before такой in a clause; calcPossibleCases then restricts to Case.Nom.
   */
  private static final NodePattern clauseNom = N.form("кто|что").directlyBefore(N.lemma("такой")).and(RussianTreePatterns.clause);

  /**
   * A copular predicate with a полный modifier; create() returns null for such a main.
   */
  private static final NodePattern isFullOfX = N.withDependent("cop").withDependent("amod", N.lemma("полный"));

  /**
   * Exactly one comma among the nodes from this node up to its head. requireNonNull throws when
   * the node has no head.
   */
  private final static NodePattern singleCommaBeforeHead = custom(n -> n.nextUntil(Objects.requireNonNull(n.head())).filter(comma::matches).count() == 1);

  /**
   * A case-less argument whose preceding advmod is a dependent-free PREP-tagged word, that is, a
   * preposition attached as advmod.
   */
  private final static NodePattern prepMisparsedAsAdvmod = N.noDependents("case")
    .and(possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound|root")))
    .withDependent("advmod", N.beforeHead().pos("PREP").noDependents());

  private static final NodePattern possiblyForeign = N.form("коже").withDependent("compound", N.noPos());
  
  /**
   * Masculine inanimate D-tagged noun ending in у/ю after для, excluded from sets.
   */
  private final static NodePattern kurazhu = N.pos("NN:Inanim:Masc:Sin:D").form(".*[ую]").withDependent("case", N.form("для"));
  
  /**
   * An argument whose phrase starts with a colon.
   */
  private static final NodePattern possiblyMisparsedParataxis = N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound").withPhraseStart(CommonPatterns.colon);

  /**
   * create() returns null at once for a main matching any alternative. The alternatives are hyphen
   * compounds, interjections, fixed expressions (кровь из носу, раз от разу, тем самым, …),
   * appositions and numerals, infinitive homographs, likely mistagged forms and pronouns in
   * predicative positions.
   */
  private static final NodePattern nonMain = NodePattern.or(
    N.directlyBefore(CommonPatterns.HYPHEN_NODE),
    N.directlyAfter(CommonPatterns.HYPHEN_NODE),
    misparsedElaborativeAppos,
    N.withHeadRelation("nmod").andOr(N.directlyBefore(RussianTreePatterns.closingQuotations), N.directlyAfter(RussianTreePatterns.openingQuotations)),
    N.pos("INTERJECTION"),
    N.form("раз").withDependent("det"),
    N.form("пару").withDependent("nmod").withDependent("det", N.form("каждые|каждую"))
      .trace("каждую/каждые/первые пару часов"),
    N.pos("PRDC").andNot(N.withHead("nsubj.*|csubj.*", N.pos("VB.*"))),
    IntroductoryConstructions.pravda,
    compoundAmbiguity,
    N.form("одному|одной|одним").noDependents().withHeadRelation("obl"),
    N.form("один|одна|одни").noDependents()
      .withHead("obl", CommonPatterns.skipUp("xcomp", CommonPatterns.possiblySkipDown("aux", RussianTreePatterns.finiteVerb))),
    N.inFormSequence(0, "святая", "святых"),
    N.form("друг").and(CommonPatterns.beforeSkipping(N.pos("PREP"), N.lemma("друг"))),
    ktoAsHead.withNextSibling(byl),
    Case.Nom.posPattern.beforeHead().withHead(N.directlyAfter(RussianTreePatterns.dashes).directlyBefore(CommonPatterns.colon)),
    Case.Nom.posPattern.afterHead().markAs("Nom")
      .withHead("nsubj", ROOT.before(RussianTreePatterns.dashes.andNot(CommonPatterns.noSpaceHyphen).before("Nom"))),
    Case.D.posPattern.withHead("iobj", RussianTreePatterns.infinitive),
    RussianTreePatterns.infinitive.trace("infinitive homograph treated as noun, like стать/течь"),
    loneAll.withHead("nsubj", ROOT),
    ROOT.and(Case.Nom.posPattern).withDependent("case", N.form("о")),
    NodePattern.or(ROOT, CommonPatterns.firstChildPhrase.withHead(RussianTreePatterns.clause).noDependents("case"))
      .withDependent("det", N.form("это")),
    N.withHead("conj", NodePattern.or(N.withHead("i?obj|obl", N.withHeadRelation("acl.*")), N.withHeadRelation("nmod|det"))),
    possiblyMisparsedParataxis.trace("a colon-separated NP, possibly misparsed parataxis"),
    Case.D.posPattern.withHead("iobj", Case.R.posPattern.and(possiblyConj(NodePattern.or(
      possiblyMisparsedParataxis,
      N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")))))
      .trace("отличного дня тебе"),
    prepMisparsedAsAdvmod,
    N.withDependent("nmod", N.withDependent("case").beforeHead().markAs("NMod")).withDependent("case", N.before("NMod")),
    N.withDependent("amod", N.withDependent("conj")).withHeadRelation("nmod").beforeHead(),
    N.withHeadRelation("obl").withDependent("mark", N.form("как")),
    N.inFormSequence(0, "кровь", "из", "носу"),
    N.inFormSequence(1, "в", "дополнение|отсутствие"),
    N.inFormSequence(1, "со", "товарищи"),
    N.inFormSequence(1, "с", "голоду"),
    N.inFormSequence(2, "на", "каждом", "шагу"),
    N.inFormSequence(2, "раз", "от", "разу"),
    N.form("авто").directlyBefore(N.lemma("тест")),
    N.form("сам[аои]?").noDependents(),
    N.inFormSequence(0, "тем", "самым"),
    N.form("веки").withDependent("case", N.inFormSequence(0, "в", "кои")),
    N.withHeadRelation("conj").form("прочая"),
    N.withDependent("case", N.directlyBefore(CommonPatterns.colon)),
    possiblyConj(NodePattern.or(
      N.withDependent("obl", N.beforeHead().lemma("кажущийся")),
      N.withDependent("appos|nummod.*|flat:(foreign|name)|orphan"),
      N.pos("NN.*:Sin:R($|:.*)").withDependent("amod", N.pos("Num.*").form("[0-9]*[2-4]").noForm("[0-9]*1[2-4]"))
        .trace("на 4 счёта: a paucal cardinal (2, 3, 4, …) assigns the genitive singular, so the preposition governs the numeral phrase, not the noun"),
      N.withDependent("advmod", RussianValences.genAdverb))),
    N.onlyPos("NN:Fam:.*").withDependent("amod").andNot(CommonPatterns.capitalized)
      .trace("wrong inflection mistagged as a surname (честных рыцарев)"),
    possiblyForeign,
    N.pos("</NN.*").trace("end of a nominal MWE like «до минор»"),
    kurazhu,
    N.beforeHead().withHeadRelation("nsubj").and(singleCommaBeforeHead),
    N.pos("PNN:.*:Nom.*").withHead(N.form("есть").noDependents("aux|obj", N.noPos(".*:Nom.*"))),
    N.pos("PNN:.*:Nom.*").and(CommonPatterns.lastWord).directlyAfter(N.form("как")),
    N.inFormSequence(1, "на", "[вт]ы"),
    N.form("дубль").withDependent("advmod", N.noPos()),
    N.withDependent("case", N.pos("PREP").afterHead()),
    N.form("э?то").withHeadRelation("nsubj").andOr(
      N.directlyBefore(ROOT.noPos(".*:Short:.*")),
      N.withHead(N.pos("PNN.*P[123]|ADJ:MPR.*").withDependent("cop", N.lemma("быть")))),
    N.pos(".*:PL:R").withOnlyDependents(N.pos(".*:R")).withHead("obj", N.pos("VB:.*:TRANS:PFV:.*")),
    N.withHead("obj", N.pos(RussianValences.passiveParticiple.pattern()))
      .trace("unlikely to suggest anything useful in a passive participle object"),
    N.formCaseSensitive("Лес[ьюя]|Русс[аеы]|Мир[аеы]").trace("unknown proper name"),
    N.form("переводчик|референты?|гиды?").noPos(".*:V.*").trace("inanimate переводчик|референт|гид"),
    N.form("что").withDependent("amod", N.pos("ADJ:.*:R")),
    N.withDependent("det", N.form("что")).withDependent("case", N.form("за"))
      .trace("что (у него) за память такая"),
    N.pos(".*:R").withHead("nsubj", N.pos("VB:.*:Neut").withDependent("advmod")),
    N.withHeadRelation("nsubj").pos("NN:.*:Fem:Sin:R").withDependent("amod", N.pos(".*Fem:R")),
    N.form("мод([ауеы]|ами?|ах)?").noLemma("мод").trace("мод=unknown")
  );

  /**
   * In create's conjunct loop, the first conjunct matching this ends collection. Such a conjunct
   * has its own subject or preposed object, a first or second person form, a mismatched plural, a
   * past verb without cc, comma-и coordination, an impersonal form or an imperative copula.
   */
  private static final NodePattern unrelatedClauseConj = NodePattern.or(
    N.withDependent("[cn]subj.*|flat:foreign"),
    N.withDependent("i?obj|obl", N.beforeHead()),
    CommonPatterns.possiblySkipDown("aux", N.pos(".*:P[12].*")),
    N.pos("VB:.*PL:P3").withHead("conj", N.noPos("VB:.*PL:P3")),
    N.pos("VB:Past:.*").noDependents("cc"),
    N.withDependent("cc", N.form("и").directlyAfter(comma.beforeHead())),
    impersonalPredicate,
    N.withDependent("cop", N.pos("VB:IMP.*")).trace("imperative clause with its own implied subject")
  );

  /**
   * Pairs a predicate head with its finite word, which is a copula, an auxiliary or the verb
   * itself; at least one is non-null, and the assert in the constructor keeps that invariant.
   */
  private static final class ComplexPredicate{
    /**
     * A neuter finite whose head is tagged both ADV and ADJ:Short:Neut; from() drops it along with
     * an exempt predicate head.
     */
    private final static NodePattern impersonalCopula = N.pos(".*:Neut.*").withHead(N.pos("ADV").pos("ADJ:Short:Neut"));
    private final @Nullable Node head, finite;

    private ComplexPredicate(@Nullable Node head, @Nullable Node finite) {
      assert head != null || finite != null;
      this.head = head;
      this.finite = finite;
    }
    
    /**
     * The finite candidate is the first cop/aux other than б/бы, or the predicate itself, so a
     * plain verb ends up as both head and finite.
     */
    @Nullable
    static ComplexPredicate from(@NotNull Node predicate, @Nullable Node subj) {
      return from(predicate, findFiniteCandidate(predicate), subj);
    }

    /**
     * Order matters. Impersonal clauses with a Case.R/Case.D or missing subject are skipped unless
     * evaluative agreement applies, then complex exemptions return null. A finite that is not a
     * finite verb is dropped, and an exempt head is removed. Example: "книги было много" has a
     * neuter finite and a Case.R subject, so the result is null.
     */
    @Nullable
    static ComplexPredicate from(@Nullable Node predicate, @NotNull Node finite, @Nullable Node subj) {
      if(isImpersonalClause(subj, finite) && !shouldCheckEvaluativeAgreement(predicate, subj)) return null;

      if(complexPredicateAllowedToDisagree.matches(predicate)) return null;
      if(!RussianTreePatterns.finiteVerb.matches(finite)) finite = null;

      if(predicateAllowedToDisagree.matches(predicate) && !shouldCheckEvaluativeAgreement(predicate, subj)) {
        if(impersonalCopula.matches(finite)) finite = null;
        predicate = null;
      }
      if(predicate == null && finite == null) return null;

      return new ComplexPredicate(predicate, finite);
    }

    /**
     * Only хорошо/плохо qualify. The check returns true when the subject has a modifier that
     * cannot unify with it, or when an inanimate subject is evaluated with no dash between subject
     * and predicate; "школа — хорошо" is therefore exempt.
     */
    private static boolean shouldCheckEvaluativeAgreement(@Nullable Node predicate, @Nullable Node subject) {
      if(!goodBadAllowedToDisagree.matches(predicate)) return false;
      if(hasMismatchedAmod(subject)) return true;
      return evaluatedThing.matches(subject) && subject.nextUntil(predicate).noneMatch(RussianTreePatterns.dashes::matches);
    }

    /**
     * Uses fromNPHead for the subject and fromPosTags for each amod; an amod without forms is
     * ignored, so only a real clash reports true.
     */
    private static boolean hasMismatchedAmod(@Nullable Node subject) {
      if(subject == null) return false;
      var subjectForms = InflectedForm.fromNPHead(subject);
      return subject.findDependents("amod").stream()
        .map(InflectedForm::fromPosTags)
        .anyMatch(forms -> !forms.isEmpty() && AgreementSet.unifyFeatures(subjectForms, forms).isEmpty());
    }
    
    /**
     * Head first and then finite, skipping nulls. When head and finite are the same node it
     * appears twice, and scanRelativeClause removes the duplicate with distinct().
     */
    List<Node> nodes() {
      return StreamEx.of(head, finite).nonNull().toList();
    }

    @Nullable public Node head() { return head; }
    @Nullable public Node finite() { return finite; }
  }
  
  /**
   * The noun-like head of the set; its forms come from InflectedForm.fromNPHead rather than
   * fromPosTags.
   */
  private final Node main;
  /**
   * Tagged modifiers in the order create() collected them; checkAdjectiveAgreement unifies them in
   * this order.
   */
  private final List<Node> adjectives = new ArrayList<>();
  /**
   * Relative pronouns and predicates from relative clauses; insertion order kept and duplicates
   * dropped.
   */
  private final Set<Node> relatives = new LinkedHashSet<>();
  /**
   * Predicates rebuilt with untagged parts dropped; each entry has at least one node present in
   * node2Features.
   */
  private final List<ComplexPredicate> predicates = new ArrayList<>();
  /**
   * Forms of every member, main inserted first. Its keys are exactly the nodes correctors may
   * touch and the nodes reported as touched; imposeFeatures walks them in this order.
   */
  private final Map<Node, LinkedHashSet<InflectedForm>> node2Features = new LinkedHashMap<>();
  /**
   * Cases main may take, with the word or context that imposes them; read by government checks,
   * case filtering and inflection generation.
   */
  private final FeatureRestriction<Case> possibleCases;

  /**
   * Nodes without POS-tag forms are silently left out. possibleCases is computed last because
   * calcPossibleCases consults node2Features and relatives.
   */
  private AgreementSet(Node main, List<Node> adjectives, List<Node> relatives, List<ComplexPredicate> predicates, List<InflectedForm> onMain) {
    this.main = main;
    node2Features.put(main, new LinkedHashSet<>(onMain));

    for (Node adj : adjectives) {
      adj = initForms(adj);
      if (adj != null) {
        this.adjectives.add(adj);
      }
    }

    for (Node rel : relatives) {
      rel = initForms(rel);
      if (rel != null) {
        this.relatives.add(rel);
      }
    }

    for (ComplexPredicate predicate : predicates) {
      // A predicate whose head and finite both lack forms is dropped entirely; otherwise the
      // surviving part is kept.
      var finite = predicate.finite == null ? null : initForms(predicate.finite);
      var head = predicate.head == null ? null : initForms(predicate.head);
      if (finite == null && head == null) continue;
      this.predicates.add(new ComplexPredicate(head, finite));
    }

    possibleCases = calcPossibleCases(main);
  }

  /**
   * Registers the node's tag-derived forms and returns it, or returns null if it has none. A node
   * registered twice keeps its latest forms.
   */
  @Nullable
  private Node initForms(Node node) {
    List<InflectedForm> forms = InflectedForm.fromPosTags(node);
    if (forms.isEmpty()) return null;
    node2Features.put(node, new LinkedHashSet<>(forms));
    return node;
  }

  /**
   * The node is a conjunct of a head that has another conj dependent lying before the node and
   * matching the given pattern.
   */
  private static NodePattern hasPreviousConjunct(NodePattern matching) {
    return N.markAs("Conjunct").withHead("conj", N.withDependent("conj", matching.before("Conjunct")));
  }

  /**
   * Returns null whenever the main or its subject predicate is doubtful, so checks only run on
   * sets the code trusts structurally. Steps: main exemptions, subject predicate with its
   * bail-outs, conjoined predicates, modifiers and finally relatives.
   */
  @Nullable
  static AgreementSet create(Node main) {
    if (nonMain.matches(main)) return null;
    List<InflectedForm> onMain = InflectedForm.fromNPHead(main); 
    if (onMain.isEmpty()) return null;

    // Only a subject main gets a predicate: its head, unless nonSubject applies.
    Node predicate = main.hasHeadRelation("nsubj.*") && !nonSubject.matches(main) ? main.head() : null;
    if (advMisparsedAsCopula.matches(predicate)) {
      predicate = null;
    }

    List<Node> allPredicates = new ArrayList<>();
    if (predicate != null) {
      // Each early return abandons the whole set, not just the predicate. The reasons are a
      // conjoined predicate, a relative clause with its own wh-word, a passive short adjective, вы
      // with a non-verb, an argument that could be the subject, что in a relative clause and
      // copular predicates.
      if (predicate.hasHeadRelation("conj")) {
        return null;
      }
      if (predicate.hasHeadRelation("acl:relcl") && findRelWh(predicate) != null) {
        return null;
      }
      if (predicate.hasPos("ADJ:Short:.*") && predicate.hasDependent("aux:pass")) {
        return null;
      }
      if (!predicate.hasPos("VB:.*") && main.hasForm("вы")) { 
        return null;
      }
      if (hasSubjectArgumentAmbiguity(main, predicate)) {
        return null;
      }
      if(main.hasLemma("что") && predicate.hasHeadRelation("acl:relcl")) return null;
      if (isCopulaPredicate.matches(predicate)) {
        return null;
      }

      // A predicate right after an opening quotation is treated as quoted text and not checked.
      if(RussianTreePatterns.openingQuotations.matches(predicate.prevNode())) {
        return null;
      }

      allPredicates.add(predicate);
      boolean vb = predicate.hasPos("VB.*");
      boolean adj = predicate.hasPos("ADJ:Short.*|PT_Short.*");
      // Conjoined predicates share the subject only when the predicate heads a coordination of the
      // same kind: verbs with verbs, short adjectives or PT_Short with the same. Collection stops
      // at the first unrelated conjunct. In "он пришёл и сел" both verbs are added; in "он пришёл,
      // и она ушла" ушла has its own subject, so nothing more is added.
      if (!predicate.hasHeadRelation("conj|ccomp|acl")) {
        for (Node conj : predicate.findDependents("conj")) {
          if (unrelatedClauseConj.matches(conj) ||
              conj.hasPos("PT_Short:Past:.*") && !predicate.hasPos("PT_Short:Past:.*") ||
              conj.hasPos("VB:.*:PL") && !predicate.hasPos("VB:.*:PL") ) break;

          boolean matchingPos = vb && conj.hasPos("VB.*") || adj && conj.hasPos("ADJ:Short.*|PT_Short.*");
          if (!matchingPos) break;

          allPredicates.add(conj);
        }
      }
    }

    if (isFullOfX.matches(main)) {
      return null;
    }

    List<ComplexPredicate> predicates = new ArrayList<>();
    for (Node each : allPredicates) {
      // For instrPredicate matches the head is passed as null, so only the copula-like finite must
      // agree with main.
      ComplexPredicate complex = ComplexPredicate.from(instrPredicate.matches(each) ? null : each, findFiniteCandidate(each), main);
      if (complex == null) continue;
      predicates.add(complex);
    }

    // Two levels: main's det/amod/acl dependents that pass takeAdjective, each followed by its own
    // det/amod/conj dependents, all filtered again. In "новые и старые дома", старые is conj of
    // новые and is collected through it.
    List<Node> adjectives = StreamEx.of(main.findDependents("det|amod|acl"))
      .filter(takeAdjective::matches)
      .flatMap(n -> StreamEx.of(n).append(n.findDependents("det|amod|conj")))
      .filter(takeAdjective::matches)
      .toList();
    // A modifier preceded by a PT-tagged sibling may be that word's argument rather than main's
    // modifier, so the set is not built.
    if(adjectives.stream().anyMatch(n -> possibleParticipleArgument.matches(n))) return null;

    // Ambiguously attached relative clauses are skipped; the rest contribute their wh-words and
    // the predicates those wh-words govern.
    List<Node> relatives = StreamEx.of(main.findDependents("acl:relcl"))
      .filter(relcl -> !isAmbiguousAdjLike(relcl))
      .toFlatList(AgreementSet::scanRelativeClause);
    return new AgreementSet(main, adjectives, relatives, predicates, onMain);
  }

  /**
   * Collects the relative pronoun of each clause and conjunct, plus predicates whose subject is
   * that pronoun. In "книга, которая лежала и пылилась", лежала has subject которая and is added.
   * Its conjunct пылилась has neither wh-word nor subject; both are null and the main clause's
   * subject is the wh-word, so пылилась is checked against которая as well.
   */
  private static List<Node> scanRelativeClause(Node relcl) {
    Node mainWh = findRelWh(relcl);
    if (mainWh == null) return List.of();

    List<Node> toCheck = new ArrayList<>();
    toCheck.add(mainWh);

    List<ComplexPredicate> predicates = new ArrayList<>();
    Node mainSubj = relcl.findSingleDependent("nsubj.*");
    if (mainSubj == mainWh) {
      // ComplexPredicate.from may return null; those entries are filtered out before flattening.
      predicates.add(ComplexPredicate.from(relcl, mainWh));
    }

    for (Node conj : relcl.findDependents("conj")) {
      var wh = findRelWh(conj);
      if (wh != null) toCheck.add(wh);
      var subj = conj.findSingleDependent("nsubj.*");
      if (subj == wh && (subj != null || mainWh == mainSubj)) {
        predicates.add(ComplexPredicate.from(conj, subj != null ? subj : mainSubj));
      }
    }

    // Predicate nodes come first and wh-words after, with duplicates removed.
    return StreamEx.of(predicates).filter(Objects::nonNull)
      .flatCollection(ComplexPredicate::nodes)
      .append(toCheck)
      .distinct().toList();
  }

  /**
   * Only который-forms or что count as relative pronouns here; other wh-words give null.
   */
  static Node findRelWh(Node relcl) {
    Node wh = RussianTreePatterns.findWh(relcl);
    return wh != null && wh.hasForm("котор.*|что") ? wh : null;
  }

  /**
   * The finite is impersonal and the subject is absent or could be Case.R or Case.D, so agreement
   * between them is not expected.
   */
  private static boolean isImpersonalClause(@Nullable Node subject, @NotNull Node finite) {
    return impersonalPredicate.matches(finite) && (subject == null || Case.R.isPresentOn(subject) || Case.D.isPresentOn(subject));
  }

  /**
   * A conditional particle б/бы tagged as aux is skipped, because it does not inflect; without a
   * cop/aux the word itself is the finite.
   */
  private static @NotNull Node findFiniteCandidate(Node each) {
    Optional<Node> copAux = StreamEx.of(each.findDependents("cop|aux.*")).findFirst(n -> !n.hasForm("бы?"));
    return copAux.orElse(each);
  }

  /**
   * Returns true when a modifier or relative clause may belong to another word. For a head before
   * the node that covers an nmod head, a не-apposition, an ambiguous relative attachment, a
   * preceding post-head nmod sibling, or a root with both case and subject. It also covers a
   * closing quotation between the node and a later head. PT-tagged or acl nodes additionally count
   * when their nearest non-punctuation previous sibling is an nmod.
   */
  private static boolean isAmbiguousAdjLike(Node node) {
    Node head = node.head();
    if (head != null) {
      if (head.isBefore(node)){
        if (possiblyConj(N.withHeadRelation("nmod")).matches(head)) {
          return true;
        }
        if (misparsedAppos.matches(head)) {
          return true;
        }
        if (relclAttachmentAmbiguity.matches(head)) {
          return true;
        }
        if(N.withPrevSibling(N.afterHead().withHeadRelation("nmod")).matches(node)) {
          return true;
        }
        if (head.hasHeadRelation("root") && head.hasDependent("case") && head.hasDependent("nsubj")) {
          return true;
        }
      }
      if (head.isAfter(node) && node.nextUntil(head).anyMatch(RussianTreePatterns.closingQuotations::matches)) {
        return true;
      }
    }

    if(!node.hasPos("PT.*") && !node.hasHeadRelation("acl.*")) return false;
    Node prev = node.prevSibling();
    while(prev != null && prev.hasHeadRelation("punct")) { prev = prev.prevSibling(); }
    if(prev != null && prev.hasHeadRelation("nmod")) return true;
    return false;
  }

  /**
   * Mains for which government is never checked: adverb-, comparative- or VB-tagged words,
   * possessive его/её/их, words after an opening quotation, fixed expressions with archaic case
   * forms, and heads with a misparsed participle object.
   */
  private final static NodePattern noGovernmentCheck = NodePattern.or(
    N.pos("ADV|ADJ:Comp|VB.*"), N.form("их|его|е[её]"),
    N.withDependent("amod", misparsedParticipleObject),
    N.directlyAfter(RussianTreePatterns.openingQuotations),
    N.inFormSequence(1, "без|с", "глазу"), N.inFormSequence(1, "на", "дню|корню|поводу"), N.inFormSequence(1, "от", "роду"),
    N.inFormSequence(1, "по", "окончании")
  );

  /**
   * Two independent checks. First, if possibleCases is restricted and no form of main fits it, the
   * case is fixed. Otherwise, if main's and its adjectives' forms are all Case.P/Case.P2 with no
   * preposition anywhere, Case.Nom (subject or root) or Case.R (nmod) inflections are suggested
   * and a preposition is offered.
   */
  @Nullable
  private NodeMatch checkGovernment(NodeMatch match) {
    if (noGovernmentCheck.matches(main) || seems_adjMain_vs_mainGen_ambiguity()) return null;

    Node prep = findPreposition(main);

    if(possibleCases.isRestricted() && filterCase(node2Features.get(main)).isEmpty() && noConjAmbiguities.matches(main)
       && !seemsAmodNmodAmbiguity()) {
      return fixCase(match, prep);
    }
    if(prep == null && !hasPrepAround.matches(main) && hasOnlyPCase()
      && !main.hasHeadRelation("amod|det|nummod.*|appos|parataxis|flat.*")
    ){
      if(main.hasHeadRelation("nsubj.*|root")) match = suggestCases(match, List.of(Case.Nom));
      else if(main.hasHeadRelation("nmod")) match = suggestCases(match, List.of(Case.R));
      // suggestCases has already added inflection correctors; addPreposition may still return
      // null, which discards them too.
      return addPreposition(match);
    }
    return null;
  }

  /**
   * main always has at least one form, so this is false only when some form of main or an
   * adjective has another case.
   */
  private boolean hasOnlyPCase() {
    return toMatchCase().allMatch(f -> f.caze == Case.P || f.caze == Case.P2);
  }

  /**
   * takeWhile followed by findAny is non-empty exactly when the first adjective has a form in an
   * allowed case; together with the structural pattern, that suggests the adjective is really
   * main's head.
   */
  private boolean seemsAmodNmodAmbiguity() {
    return adjectives.stream().takeWhile(a -> !filterCase(node2Features.get(a)).isEmpty()).findAny().isPresent()
           && possibleAmodNmodAmbiguity.matches(main);
  }

  /**
   * A dependent right before a Case.R-tagged main might itself be a noun governing main in the
   * genitive. The check retags it out of context against a case regex. For example, allowed cases
   * {R, V} after a preposition give "NN:[^F].*:(R|V)($|:.*)", while without a preposition only R
   * is tried.
   */
  private boolean seems_adjMain_vs_mainGen_ambiguity() {
    Node prev = main.prevNode();
    if(prev != null && prev.head() == main && Case.R.posPattern.matches(main)) {
      String caseRegexp = findPreposition(main) != null ? StreamEx.of(possibleCases.allowed()).joining("|") : "R";
      return prev.tagIndependently().hasPos("NN:[^F].*:(" + caseRegexp + ")($|:.*)");
    }
    return false;
  }

  /**
   * The anchor is main's single det, if any, so a preposition goes before the determiner. A phrase
   * starting with не gets a replacement by на, since that is likely the intended preposition; four
   * inserted prepositions are offered, and the whole suggestion is dropped if one of them already
   * precedes the anchor.
   */
  private NodeMatch addPreposition(NodeMatch match) {
    Node anchor = Objects.requireNonNullElse(main.findSingleDependent("det"), main);
    Node phraseStart = anchor.phraseStart();
    if(phraseStart.hasForm("не")) {
      match = match.withCorrector(NodeCorrector.replace(phraseStart, "на")).withReportedNode(phraseStart);
    }
    if(anchor.prevNode() != null && anchor.prevNode().hasForm("в|на|о|при")) return null;
    for (String s : new String[] {"в", "на", "о", "при"}) {
      match = match.withCorrector(NodeCorrector.insertBefore(anchor, s + " "));
    }
    return match.withTouchedNodes(node2Features.keySet())
      .withMessage("Предложный падеж требует предлога")
      .withReportedNode(main);
  }

  /**
   * Skips "что за" and "из за". When the preposition directly precedes main, it offers their
   * concatenation if the tagger recognises it as a noun or adverb; a few concatenations are
   * excluded by hand. Cases other than Case.Nom are suggested first, and Case.Nom only when it is
   * the sole allowed case. The message names the required cases and the governing word.
   */
  private NodeMatch fixCase(NodeMatch match, @Nullable Node prep) {
    if(prep != null && prep.hasForm("за") && chtoZa.matches(main)) return null;
    if(N.inFormSequence(0, "из", "за").matches(prep)) return null;
    if (prep != null && main.prevNode() == prep) {
      String joined = prep.form() + main.form();
      var tokens = main.tree().treeSupport().tagToken(joined);
      if (tokens.hasPos("NN:[^F].*|ADV") && !joined.equalsIgnoreCase("увам") && !joined.equalsIgnoreCase("снам")
          && !joined.equalsIgnoreCase("сточки")) { //false alarms
        match = match.withCorrector(NodeCorrector.replaceNodes(prep, main, joined));
      }
    }
    var nonNom = StreamEx.of(possibleCases.allowed()).filter(c -> c != Case.Nom).toList();
    match = suggestCases(match, nonNom.isEmpty() ? List.copyOf(possibleCases.allowed()) : nonNom);

    List<String> caseNames = StreamEx.of(possibleCases.allowed()).sorted().map(c -> c.presentableGen).distinct().toList();
    if (prep != null) {
      // For izZa the hover range spans the preposition up to its second neighbour, so "из-за" is
      // highlighted as one unit.
      var prepRange = Case.izZa.matches(prep) ? new TextRange(prep.startOffset(), prep.neighbor(2).endOffset()) : prep.textRange();
      match = match.withReportedRange(prepRange, prep.tree(), ReportingKind.Hover);
    }
    String cases = MessageUtil.coordinate(caseNames, " или ", " или ") + " падежа";
    return match.withTouchedNodes(node2Features.keySet())
      .withMessage("Контекст".equals(possibleCases.reason()) ? "Здесь нужна форма " + cases : "Слово " + possibleCases.reason() + " требует " + cases);
  }

  /**
   * Each candidate inflection contributes one joined corrector over all members that need
   * changing; a single-character main gets a one-character wider highlight.
   */
  private NodeMatch suggestCases(NodeMatch match, List<Case> possibleCases) {
    var toTry = possibleInflections(possibleCases);
    for (InflectedForm form : toTry) {
      Map<Node, NodeCorrector> correctors = imposeFeatures(form);
      match = match.withCorrector(NodeCorrector.joinAll(correctors.values())).withReportedNodes(correctors.keySet());
    }
    if (main.form().length() == 1) {
      return CommonPatterns.highlightPlusOneChar.match(main, match);
    }
    return match;
  }

  /**
   * Checks agreement first and, if it reports nothing, government.
   */
  @Nullable NodeMatch check(NodeMatch match) {
    var result = checkAgreement(match);
    return result != null ? result : checkGovernment(match);
  }

  /**
   * Runs only for non-empty sets without unpaired quotes between members. Adjective, relative and
   * subject-verb unification are computed separately, and several ambiguity checks can cancel the
   * report. Correctors are then built from inflections compatible with some existing form.
   */
  @Nullable
  private NodeMatch checkAgreement(NodeMatch match) {
    if (adjectives.isEmpty() && predicates.isEmpty() && relatives.isEmpty()) return null;

    if (hasUnpairedQuotesBetweenSetNodes()) return null;

    // Gender and plural variants are added to main's own stored set before case filtering, so
    // later steps see the extended forms.
    Set<InflectedForm> mainForms = filterCase(augmentMainFeatures(main, node2Features.get(main)));
    if (mainForms.isEmpty() && seemsAmodNmodAmbiguity()) return null;

    if (seems_adjMain_vs_mainGen_ambiguity()) return null;

    boolean adjMismatch = !checkAdjectiveAgreement(mainForms);
    boolean relMismatch = !checkRelativeAgreement(mainForms);
    List<Node> possiblyMisparsedSiblings = adjMismatch ? possiblyMisparsedSiblings() : List.of();

    boolean svMismatch = false;
    for(var pair : predicates) {
      svMismatch = svMismatch || !checkSubjectVerbAgreement(mainForms, pair);
      // Only for the first predicate, and only when main has a form outside the allowed cases: if
      // a pre- or post-main adjective that failed to agree would agree with the verb as a subject,
      // the parse is probably wrong and nothing is reported.
      if(pair == predicates.getFirst() && svMismatch && node2Features.get(main).stream().anyMatch(f -> !f.matchesCase(possibleCases.allowed()))) {
        for (Node sibling : possiblyMisparsedSiblings) {
          if (checkSubjectVerbAgreement(augmentMainFeatures(sibling, node2Features.get(sibling)), pair)) return null;
        }
      }
    }
    // A modifier mismatch explained by misparsed siblings is not reported when subject and verb
    // agree.
    if(!svMismatch && !possiblyMisparsedSiblings.isEmpty()) return null;

    if(!svMismatch && !adjMismatch && !relMismatch) return null;

    // With no predicates, a set where no form of main or an adjective fits possibleCases is a
    // government problem; returning null lets check() fall through to checkGovernment.
    if (predicates.isEmpty() && isGovernmentIssue()) return null;

    match = match.withCorrectors(specializedFixes());

    List<InflectedForm> availableFeatures = Lists.newArrayList(Iterables.concat(node2Features.values()));
    List<InflectedForm> possibleInflections = possibleInflections(possibleCases.allowed());
    // Only inflections that unify with some existing member form are tried, which keeps
    // suggestions close to what the writer typed; if none do, all are tried.
    List<InflectedForm> toTry = StreamEx.of(possibleInflections)
      .filter(f1 -> availableFeatures.stream().anyMatch(f2 -> f1.unify(f2) != null)).toList();
    if(toTry.isEmpty()) {
      toTry = possibleInflections;
    }
    
    for (InflectedForm form : toTry) {
      Map<Node, NodeCorrector> correctors = imposeFeatures(form);
      match = match.withCorrector(NodeCorrector.joinAll(correctors.values())).withReportedNodes(correctors.keySet());
    }
    return match
      .withTouchedNodes(node2Features.keySet())
      .withMessage(AGREEMENT_MESSAGE);
  }

  /**
   * Targeted rewrites offered before generic inflections: replacing "во" in "во всего" by "со", or
   * a lone "тех" adjective by "тех." when main already fits its cases.
   */
  private List<NodeCorrector> specializedFixes() {
    var prep = findPreposition(main);
    String prepReplacement = prep == null ? null : fixPrep(prep);
    if(prepReplacement != null) {
      return List.of(NodeCorrector.replace(prep, prepReplacement));
    }
    if(adjectives.size() == 1 && tech.matches(adjectives.getFirst()) && relatives.isEmpty() &&
       !filterCase(node2Features.get(main)).isEmpty()) {
      return List.of(NodeCorrector.replace(adjectives.getFirst(), "тех."));
    }
    return List.of();
  }

  private static @Nullable String fixPrep(Node prep) {
    if(N.inFormSequence(0, "во", "всего").matches(prep)) return "со";
    return null;
  }

  /**
   * Walks the whole tree in order and counts quotation marks between consecutive set members, from
   * the first member on. An odd count means a quote separates two members: in «новый» дом there is
   * one quote between новый and дом, so true is returned and no agreement report is made.
   */
  private boolean hasUnpairedQuotesBetweenSetNodes() {
    boolean seenSetElement = false;
    int quoteCount = 0;
    for (Node node : main.tree().nodes()) {
      if (node2Features.containsKey(node)) {
        seenSetElement = true;
        if (quoteCount % 2 == 1) return true;  // Odd number of quotes between elements
        quoteCount = 0;
      }
      else if (seenSetElement) {
        if (RussianTreePatterns.anyQuotation.matches(node)) {
          quoteCount++;
        }
      }
    }
    return false;
  }

  private boolean isGovernmentIssue() {
    // True when no form of main or an adjective matches any allowed case.
    return toMatchCase().noneMatch(f -> f.matchesCase(possibleCases.allowed()));
  }

  private StreamEx<InflectedForm> toMatchCase() {
    // Relatives and predicates are excluded because their case is set elsewhere.
    return StreamEx.of(main).append(adjectives).map(node2Features::get).flatCollection(Function.identity()).distinct();
  }

  /**
   * Builds the cartesian product of animacy × person × case × number, with gender only for the
   * singular. Genders come from main, or from all members for pronouns; persons are always P3
   * plus, for pronouns, those seen in the set. Example: one animacy, genders {Fem}, persons {P3},
   * cases {R, D}, numbers {Sin} give two singular forms; a plural is added per case only under the
   * conditions below.
   */
  private List<InflectedForm> possibleInflections(Collection<Case> possibleCases) {
    boolean pronoun = main.hasPos("PNN.*");

    LinkedHashSet<InflectedForm> onMain = node2Features.get(main);
    ArrayList<InflectedForm> availableFeatures = Lists.newArrayList(Iterables.concat(node2Features.values()));
    List<InflectedForm.Animacy> animacies = possibleFeatures(onMain, f -> f.animacy);
    if (animacies.isEmpty()) { Collections.addAll(animacies, InflectedForm.Animacy.values()); }
    List<InflectedForm.Gender> genders = possibleFeatures(pronoun ? availableFeatures : onMain, f -> f.gender);
    if (genders.isEmpty()) { Collections.addAll(genders, InflectedForm.Gender.values()); }

    if(main.hasPos("PNN:.*:P[12]")) {
      genders.addAll(InflectedForm.P12Genders);
    }
    
    LinkedHashSet<InflectedForm.Person> persons = new LinkedHashSet<>(List.of(InflectedForm.Person.P3));
    if(pronoun) persons.addAll(possibleFeatures(availableFeatures, f -> f.person));

    boolean hasSingularAgreeing = hasAgreeingWithOnly(InflectedForm.Number.Sin);
    List<InflectedForm.Number> numbers = possibleFeatures(availableFeatures, f -> f.number);
    // A main ending in -ий with no plural-only member gets the singular added, even if no form
    // offers it.
    if(!numbers.contains(InflectedForm.Number.Sin) && main.lowForm().endsWith("ий")
       && !hasAgreeingWithOnly(InflectedForm.Number.PL)) {
      numbers.add(InflectedForm.Number.Sin);
    }

    List<InflectedForm> result = new ArrayList<>();
    for (InflectedForm.Animacy animacy : animacies) {
      for (InflectedForm.Person person : persons) {
        for (Case caze : possibleCases) {
          if (numbers.contains(InflectedForm.Number.Sin)) {
            for (InflectedForm.Gender gender : genders) {
              result.add(new InflectedForm(gender, InflectedForm.Number.Sin, person, caze, animacy));
            }
          }

          InflectedForm plural = new InflectedForm(null, InflectedForm.Number.PL, person, caze, animacy);
          // without plural features, offer the plural only when nothing agrees in the singular only and the noun's plural looks similar
          if (numbers.contains(InflectedForm.Number.PL) || !hasSingularAgreeing && hasSimilarNounPlural(caze)) {
            result.add(plural);
          }
        }
      }
    }
    
    return result;
  }

  /**
   * Some member other than main has forms, all with the given number.
   */
  private boolean hasAgreeingWithOnly(InflectedForm.Number number) {
    return StreamEx.ofValues(node2Features, n -> n != main).anyMatch(forms -> !forms.isEmpty() && forms.stream().allMatch(f -> f.number == number));
  }

  private boolean hasSimilarNounPlural(Case caze) {
    // Asks the tree support for main's plural in that case and accepts it if any result differs
    // from the current form by one character.
    return main.hasPos("NN.*") &&
           main.tree().treeSupport().inflectNode(main, "NN.*", "NN:.*:PL:" + caze).stream().anyMatch(s -> differByOneChar(s, main.form()));
  }

  /**
   * Either same-length strings that differ in one position ("стол"/"стул": prefix 2 + suffix 1 = 3
   * = 4 − 1), or s1 being s2 plus one trailing character ("дома"/"дом"). Identical strings give
   * false: "дом" has prefix and suffix 3 each, 6 ≠ 2.
   */
  private static boolean differByOneChar(String s1, String s2) {
    return s1.length() == s2.length() && Strings.commonPrefix(s1, s2).length() + Strings.commonSuffix(s1, s2).length() == s1.length() - 1
           || s1.substring(0, s1.length() - 1).equals(s2);
  }

  /**
   * Distinct non-null values in encounter order, returned mutable because callers add defaults to
   * them.
   */
  private static <T> List<T> possibleFeatures(Collection<InflectedForm> forms, Function<InflectedForm, T> extractor) {
    return StreamEx.of(forms).map(extractor).nonNull().distinct().toMutableList();
  }
  
  /**
   * Intersects main's forms with each adjective's case-filtered forms in turn; once the
   * intersection is empty, the remaining adjectives are skipped and false is returned. A failing
   * adjective after main that has a Case.R form, or an "а не" one, returns true early, since it
   * may be a genitive nmod or a contrast.
   */
  private boolean checkAdjectiveAgreement(Set<InflectedForm> mainForms) {
    Set<InflectedForm> unified = mainForms;
    for (Node adj : adjectives) {
      if (unified.isEmpty()) break;
      LinkedHashSet<InflectedForm> allForms = node2Features.get(adj);
      Set<InflectedForm> forms = filterCase(allForms);
      if (allowedSgAdjWithPluralMain.matches(adj)) {
        forms = InflectedForm.addNumber(forms, InflectedForm.Number.PL).toSet();
      }
      else if (allowedPluralAdjWithSgNoun.matches(adj)) {
        forms = InflectedForm.addNumber(forms, InflectedForm.Number.Sin).toSet();
      }
      unified = unifyFeatures(unified, forms);
      if (unified.isEmpty() && adj.isAfter(main) && (couldBeGenitiveNMod(adj, allForms) || aNeAdj.matches(adj))) {
        return true;
      }
    }
    return !unified.isEmpty();
  }

  private boolean couldBeGenitiveNMod(Node adj, LinkedHashSet<InflectedForm> allForms) {
    // Main must be NN:-tagged, or ADJ-tagged with the adjective attached as det.
    return (main.hasPos("NN:.*") || main.hasPos("ADJ.*") && adj.hasHeadRelation("det")) &&
           allForms.stream().anyMatch(f -> f.caze == Case.R);
  }

  /**
   * Case and person are removed from relative pronoun forms, because the pronoun takes its case
   * inside its own clause. Unification runs in order, and the first failure decides the result,
   * true only for the conj ambiguity.
   */
  private boolean checkRelativeAgreement(Set<InflectedForm> mainForms) {
    Set<InflectedForm> unified = mainForms;
    for (Node rel : relatives) {
      Set<InflectedForm> forms = StreamEx.of(node2Features.get(rel)).map(f -> f.removeCasePerson()).nonNull().toSet();
      if (rel.isAfter(main) && allowedSgRelative.matches(main)) {
        forms = InflectedForm.addNumber(forms, InflectedForm.Number.Sin).toSet();
      }
      
      unified = unifyFeatures(unified, forms);
      if (unified.isEmpty()) return relMainClauseConjAmbiguity.matches(rel);
    }
    return true;
  }

  /**
   * For a possibly singular main the singular is added first. The finite and the head are then
   * unified separately, and the head is skipped when it is the same node. A part without stored
   * forms is ignored, so it can only narrow the result, never fail it.
   */
  private boolean checkSubjectVerbAgreement(Set<InflectedForm> subjectForms, ComplexPredicate predicate) {
    Set<InflectedForm> unified = subjectForms;
    if (InflectedForm.isPossiblySingular.matches(main)) {
      unified = InflectedForm.addNumber(unified, InflectedForm.Number.Sin).toSet();
    }
    LinkedHashSet<InflectedForm> onFinite = node2Features.get(predicate.finite);
    if(onFinite != null) unified = unifyFeatures(unified, onFinite);

    LinkedHashSet<InflectedForm> onPredicate = node2Features.get(predicate.head);
    if(predicate.finite != predicate.head && onPredicate != null) {
      unified = unifyFeatures(unified, onPredicate);
    }
    return !unified.isEmpty();
  }

  /**
   * Finds adjectives that disagree with main and might be misattached arguments. Before main it
   * scans from nearest to farthest and takes everything up to the first disagreeing one. After
   * main it takes everything from the first disagreeing one, stopping at a separated participle
   * phrase.
   */
  private List<Node> possiblyMisparsedSiblings() {
    if (adjectives.isEmpty()) return List.of();
    if (!main.hasHeadRelation("nsubj.*|i?obj|obl|nmod|root")) return List.of();

    LinkedHashSet<InflectedForm> onMain = node2Features.get(main);

    List<Node> adjectivesBefore = StreamEx.of(adjectives).filter(a -> a.isBefore(main)).toList();
    for (int i = adjectivesBefore.size() - 1; i >= 0; i--) {
      Node adj = adjectivesBefore.get(i);
      if (unifyFeatures(node2Features.get(adj), onMain).isEmpty()) {
        if (i == 0 && mainClauseCopula_participle_ambiguity.matches(adj)) return List.of(adj);

        List<Node> nonMatching = adjectivesBefore.subList(0, i + 1);
        Node prep = findPreposition(main);
        boolean couldBeMisparsed = prep != null ? couldBeMisparsedPrepositionArguments(nonMatching, prep)
                                                : couldBeBareMisparsedArguments(nonMatching);
        return couldBeMisparsed ? nonMatching : List.of();
      }
    }

    List<Node> adjectivesAfter = StreamEx.of(adjectives).filter(a -> a.isAfter(main))
      .takeWhile(a -> !separatedParticiplePhrase.matches(a)).toList();
    for (int i = 0; i < adjectivesAfter.size(); i++) {
      Node adj = adjectivesAfter.get(i);
      if (unifyFeatures(node2Features.get(adj), onMain).isEmpty()) {
        List<Node> nonMatching = adjectivesAfter.subList(i, adjectivesAfter.size());
        return couldBeBareMisparsedArguments(nonMatching) ? nonMatching : List.of();
      }
    }

    return List.of();
  }

  /**
   * Leading non-matching adjectives that fit the preposition's cases are PP candidates. Every
   * other node, in the order pre-main adjectives, main, then remaining adjectives, must have a
   * form in an argument case of main's head. Without a head, only Case.Nom counts as an argument
   * case.
   */
  private boolean couldBeMisparsedPrepositionArguments(List<Node> nonMatching, Node prep) {
    var argumentCases = main.head() == null ? EnumSet.of(Case.Nom) : getArgumentCases(prep);
    Predicate<Node> hasRequiredCase = a -> node2Features.get(a).stream().anyMatch(f -> f.caze != null && f.caze.isCoveredBy(possibleCases.allowed()));
    Predicate<Node> canBeArgument = a -> node2Features.get(a).stream().anyMatch(f -> f.caze != null && f.caze.isCoveredBy(argumentCases));

    var ppCandidates = StreamEx.of(nonMatching).takeWhile(hasRequiredCase).toList();
    return !ppCandidates.isEmpty() &&
           StreamEx.of(adjectives).filter(a -> a.isBefore(main))
             .append(main).append(adjectives).distinct()
             .skip(ppCandidates.size())
             .allMatch(canBeArgument);
  }

  /**
   * A previous iobj sibling is enough. Otherwise the check needs a head, and fails if any
   * non-matching adjective has only cases that are either main's own or not argument cases of the
   * head.
   */
  private boolean couldBeBareMisparsedArguments(List<Node> nonMatching) {
    Node prev = nonMatching.getFirst().prevSibling();
    if(prev != null && prev.hasHeadRelation("iobj")) return true;

    if (main.head() == null) return false;
    var argumentCases = getArgumentCases(null);
    var mainCases = StreamEx.of(filterCase(node2Features.get(main)))
      .map(f -> f.caze).nonNull().toSet();
    Predicate<Node> hasOnlyMainCase = a -> node2Features.get(a).stream().allMatch(f -> f.caze != null && (f.caze.isCoveredBy(mainCases) || !f.caze.isCoveredBy(argumentCases)));
    return nonMatching.stream().noneMatch(hasOnlyMainCase);
  }

  /**
   * Uses the head's valences, narrowed to those compatible with the preposition if any survive, or
   * falls back to maxArgumentCases. Case.V is removed for evaluative хорошо/плохо. Case.Nom is
   * added for a subject with known valences, and removed when the head already has another
   * subject.
   */
  private Set<Case> getArgumentCases(@Nullable Node prep) {
    Node head = Objects.requireNonNull(main.head());
    List<Valence> valences = RussianValences.get(head);
    if (!valences.isEmpty() && prep != null) {
      List<Valence> filtered = StreamEx.of(valences).filter(s -> s.any(a -> !RussianValences.prepositionCases(prep, a).isEmpty())).toList();
      if (!filtered.isEmpty()) {
        valences = filtered;
      }
    }
    Set<Case> argumentCases = new HashSet<>(!valences.isEmpty() ? Case.getArgumentCases(valences) : Case.maxArgumentCases(head));
    if (goodBadAllowedToDisagree.matches(head)) {
      argumentCases.remove(Case.V);
    }
    if (main.hasHeadRelation("nsubj.*")) {
      if(!valences.isEmpty()) {
        argumentCases.add(Case.Nom);
}
    }
    else if (head.hasDependent("[nc]subj.*")) {
      argumentCases.remove(Case.Nom);
    }
    return argumentCases;
  }

  /**
   * Modifies the given set in place, adding copies with an extra gender, and returns a new set
   * with plural added for possibly plural nodes.
   */
  private static Set<InflectedForm> augmentMainFeatures(Node node, Set<InflectedForm> forms) {
    var gender = InflectedForm.additionalGender(node);
    if(gender != null) {
      forms.addAll(StreamEx.of(forms).map(f -> f.withGender(gender)).toSet());
    }
    if(InflectedForm.isPossiblyPlural.matches(node)) {
      return InflectedForm.addNumber(forms, InflectedForm.Number.PL).toSet();
    }
    return forms;
  }

  private Set<InflectedForm> filterCase(Collection<InflectedForm> forms) {
    return StreamEx.of(forms).filter(f -> f.matchesCase(possibleCases.allowed())).toSet();
  }

  /**
   * Pairwise unification of every combination; empty if either side is empty.
   */
  private static Set<InflectedForm> unifyFeatures(Collection<InflectedForm> forms1, Collection<InflectedForm> forms2) {
    return StreamEx.of(forms1).flatMap(f1 -> StreamEx.of(forms2).map(f2 -> f1.unify(f2)).nonNull()).toSet();
  }

  /**
   * Precedence order: several prepositions, then instrumental predicate, evaluative experiencer,
   * subject (Case.Nom, citing the predicate or its finite), valences or preposition, Case.R for a
   * bare postfix nmod, clauseNom. Otherwise the cases are intersected over the members' forms and
   * pruned. Example: a bare object tagged Case.R and Case.V keeps only those two.
   */
  private FeatureRestriction<Case> calcPossibleCases(Node node) {
    if (severalPrepositions.matches(node)) {
      return allCases;
    }

    NodeMatch match = instrPredicate.match(node);
    // A predicate that agrees in Case.Nom with both its subject and copula is excluded, so "он был
    // врач" is not forced into Case.T.
    if (match != null && !isNominativePredicate(node, match.getMarkedNode("CopLike"))) {
      return FeatureRestriction.restricted(match.getMarkedNode("CopLike"), Case.T);
    }

    Node head = node.head();
    if(evaluativeExperiencer.matches(node)) return FeatureRestriction.restricted(Objects.requireNonNull(head), Case.D);
    
    if(isSubject.matches(node) && head != null) {
      if (node2Features.containsKey(head)) {
        return FeatureRestriction.restricted(head, Case.Nom);
      }
      Node finite = findFiniteCandidate(head);
      if (node2Features.containsKey(finite)) {
        return FeatureRestriction.restricted(finite, Case.Nom);
      }
    }

    Node prep = findPreposition(node);
    FeatureRestriction<Case> fromStructure = calcStructureOrPrepositionCases(prep, node);
    if (fromStructure != null) return fromStructure;

    if (postfixNoPrepNmod.matches(node) && Case.R.isPresentOn(node)) {
      return FeatureRestriction.restricted(Objects.requireNonNull(node.head()), Case.R);
    }

    if(clauseNom.matches(node)) {
      return FeatureRestriction.restricted(CONTEXT, Case.Nom);
    }

    Set<Case> result;
    // A relative's own cases are used, since it is governed inside its clause. For other nodes,
    // the set is intersected across all non-relative members, and only when every form has a case.
    if (relatives.contains(node)) {
      result = StreamEx.of(node2Features.get(node)).map(f -> f.caze).nonNull()
        .toCollection(LinkedHashSet::new);
    }
    else {
      Set<Case> existing = EntryStream.of(node2Features).filter(e -> !relatives.contains(e.getKey()))
        .flatMapKeyValue((key, forms) -> forms.stream().map(f -> f.caze)).toSet();
      result = EnumSet.allOf(Case.class);
      if(!existing.contains(null)) {
        result.retainAll(existing);
      }
    }
    if(result.isEmpty()) result = EnumSet.allOf(Case.class);

    // Without a preposition, Case.P is dropped unless one is nearby. Case.V is also dropped for an
    // nmod that is not durable.
    if (prep == null) {
      if(!hasPrepAround.matches(node)) {
        result.remove(Case.P);
      }
      if(node.hasHeadRelation("nmod") && !SemanticRules.durable.matches(node)) {
        result.remove(Case.V);
      } else if(isObject.matches(node)) {
        if (Case.R.isPresentOn(node) || Case.V.isPresentOn(node)) {
          result.retainAll(List.of(Case.R, Case.V));
        }
      }
    }

    return result.isEmpty() ? allCases :
        FeatureRestriction.restricted(CONTEXT, result.toArray(Case[]::new));
  }

  /**
   * Requires the copula-like node to be an actual cop or aux:pass and the predicate to have a
   * subject.
   */
  private static boolean isNominativePredicate(Node predicate, Node copula) {
    if (!copula.hasHeadRelation("cop|aux:pass")) {
      return false;
    }
    Node subject = predicate.findSingleDependent("nsubj.*");
    if (subject == null) {
      return false;
    }
    List<InflectedForm> predicateForms =
      StreamEx.of(InflectedForm.fromPosTags(predicate)).filter(f -> f.caze == Case.Nom)
        .toList();
    return !unifyFeatures(predicateForms, InflectedForm.fromNPHead(subject)).isEmpty() &&
      !unifyFeatures(predicateForms, InflectedForm.fromPosTags(copula)).isEmpty();
  }

  /**
   * Valence cases take priority. A preposition's cases follow, losing Case.Nom when the
   * preposition is not right before the node; the reason quotes the preposition, or "из-" plus its
   * second neighbour for izZa.
   */
  @Nullable
  static FeatureRestriction<Case> calcStructureOrPrepositionCases(@Nullable Node prep, Node node) {
    Node head = node.head();
    if (mayUseStructureCases.matches(node)) {
      FeatureRestriction<Case> fromStructure = getKnownStructureCases(node, head, prep);
      if (fromStructure != null) return fromStructure;
    }

    if (prep != null) {
      Set<Case> result = Case.getPrepositionCases(prep);
      if (result != null) {
        if (prep.nextNode() != node) {
          result = StreamEx.of(result).filter(c -> c != Case.Nom).toCollection(LinkedHashSet::new);
        }
        String prepText = Case.izZa.matches(prep) ? "из-" + prep.neighbor(2).presentableText() : prep.presentableText();
        return new FeatureRestriction<>(prep.tree().treeSupport().quote(prepText), result);
      }
    }
    return null;
  }

  /**
   * Matches valence arguments that are lexically fitting and not yet filled on the head, or fully
   * fitting, plus lexically fitting adjuncts. The cases each allows with the given preposition are
   * united; the reason is the preposition, or else the head.
   */
  @Nullable
  private static FeatureRestriction<Case> getKnownStructureCases(Node node, @Nullable Node head, @Nullable Node prep) {
    List<Valence> valences = head == null ? List.of() : getNeighborhoodValences(head);
    if (!valences.isEmpty()) {
      StreamEx<Argument> args =
        StreamEx.of(valences).flatCollection(s -> s.arguments).distinct()
          .filter(a -> (a.findOn(head) == null && a.matchesLexically(node)) || a.matchesFully(node));
      StreamEx<Argument> adjuncts = StreamEx.of(RussianValences.adjuncts).flatMap(a -> a.destructure()).filter(a -> a.matchesLexically(node));
      var fromStructure = args.append(adjuncts)
        .flatCollection(a -> RussianValences.prepositionCases(prep, a)).toCollection(LinkedHashSet::new);
      if(!fromStructure.isEmpty()) return FeatureRestriction.restricted(prep != null ? prep : head, fromStructure.toArray(Case[]::new));
    }
    return null;
  }

  /**
   * With a csubj, the valences of both are merged, but an empty csubj valence empties the result.
   */
  private static List<Valence> getNeighborhoodValences(Node head) {
    List<Valence> valences = RussianValences.get(head);
    Node csubj = head.findSingleDependent("csubj");
    if (csubj != null && !valences.isEmpty()) {
      List<Valence> csubjValences = RussianValences.get(csubj);
      valences = csubjValences.isEmpty() ? List.of() :
                 StreamEx.of(valences).append(csubjValences).distinct().toList();
    }
    return valences;
  }

  /**
   * Uses main's own preposition; a conjunct inherits its head's preposition unless ignoreHeadPrep
   * applies.
   */
  @Nullable
  static Node findPreposition(Node node) {
    Node own = RussianTreePatterns.findOwnPreposition(node);
    if (own != null) return own;

    Node head = node.head();
    return head != null && node.hasHeadRelation("conj") && !ignoreHeadPrep.matches(node) ? RussianTreePatterns.findOwnPreposition(head) : null;
  }

  /**
   * Skips members whose forms already unify with the target form. A relative is inflected without
   * case and person, within its own allowed cases. If any member cannot be inflected the whole map
   * is empty, so partial fixes are never offered.
   */
  private Map<Node, NodeCorrector> imposeFeatures(@NotNull InflectedForm form) {
    Map<Node, NodeCorrector> result = new LinkedHashMap<>();
    for (Map.Entry<Node, LinkedHashSet<InflectedForm>> entry : node2Features.entrySet()) {
      Node target = entry.getKey();
      var effective = relatives.contains(target) ? form.removeCasePerson() : form;
      if (effective == null || entry.getValue().stream().anyMatch(f -> f.unify(effective) != null)) continue;

      Set<Case> cases = relatives.contains(target) ? calcPossibleCases(target).allowed() : EnumSet.of(form.caze);
      NodeCorrector corrector = effective.inflect(target, main, cases);
      if (corrector == null) return Collections.emptyMap();
      result.put(target, corrector);
    }
    return result;
  }

  /**
   * True when a transitive-verb context with no object, or with a possibly Case.Nom object, meets
   * a subject that could be Case.V or Case.R. It is also true when any non-Case.Nom argument case
   * of the predicate is present on the subject.
   */
  private static boolean hasSubjectArgumentAmbiguity(Node subject, Node predicate) {
    if (Case.hasTransitiveVerbAround.matches(predicate)) {
      Node obj = predicate.findSingleDependent("obj");
      if ((obj == null || mayHavePos(obj, ".*:Nom.*")) && mayHavePos(subject, ".*:[VR]($|:.*)")) return true;
    }

    Set<Case> argStructure = Case.getArgumentCases(predicate);
    return argStructure != null && argStructure.stream().anyMatch(c -> c != Case.Nom && c.isPresentOn(subject));
  }

  /**
   * Retags the node out of context; an untagged token counts as a possible match.
   */
  private static boolean mayHavePos(Node node, String regexp) {
    Tree.Token token = node.tagIndependently();
    return token.hasPos(regexp) || !token.hasPos(".*");
  }

  @Override
  public String toString() {
    return "AgreementSet{main=" + main + ", possibleCases=" + possibleCases + '}';
  }
}
