/*
 * Finds English subject-verb agreement errors in a dependency-parsed sentence tree, using
 * NodePattern combinators over tags, relations and word forms. errorPattern matches a subject,
 * asks shouldCheckAgreement whether the parse can be relied on, and calls checkAgreement.
 * checkAgreement compares the finite verb's number with subjectNumber and, on a conflict, returns
 * a NodeMatch with correctors: changed number, deleted duplicate verbs, inserted commas,
 * prepositions or auxiliaries. subjectNumber handles clausal, coordinated, appositive and
 * relative-clause subjects and falls back to ambiguous wherever the tree might be wrong.
 * iDisagreement covers "I" with a non-first-person verb, and orAgreement checks "or"/"nor"
 * subjects against their nearest conjunct.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.haveSamePos;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.en.EnglishTreePatterns.aposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.baseAux;
import static ai.grazie.rules.en.EnglishTreePatterns.caseAfterUnknown;
import static ai.grazie.rules.en.EnglishTreePatterns.contractedNot;
import static ai.grazie.rules.en.EnglishTreePatterns.dashes;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativePossible;
import static ai.grazie.rules.en.EnglishTreePatterns.negated;
import static ai.grazie.rules.en.EnglishTreePatterns.possiblyImperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoAnimate;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeNoun;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.verbAsCompoundToleratingHead;
import static ai.grazie.rules.en.PunctuationRules.gerundCommaAdverbial;
import static ai.grazie.rules.en.Semantics.canDescribeSameEntity;
import static ai.grazie.rules.en.Semantics.composeForX;
import static ai.grazie.rules.en.Semantics.currencyPattern;
import static ai.grazie.rules.en.Semantics.dockerCompose;
import static ai.grazie.rules.en.Semantics.needsCapitalization;
import static ai.grazie.rules.en.Semantics.timePoints;
import static ai.grazie.rules.en.Semantics.timeUnits;
import static ai.grazie.rules.en.Semantics.uomPattern;
import static ai.grazie.rules.en.WordConfusion.wheyThey;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Holds only static patterns and helpers. Static fields initialise in textual order, so a field
 * read while another initialiser runs must be declared above it.
 */
class SubjectVerbAgreement {
  /**
   * A personal pronoun carrying a preceding det/amod dependent, or a previous sibling attached as
   * det/amod, as in "the real you". "we/they/you" are then not counted as plural, and "I" is
   * skipped by iDisagreement.
   */
  private static final NodePattern modifiedPronoun = N.pos("PRP").andOr(
    N.withDependent("det|amod", N.beforeHead()),
    N.withPrevSibling(N.withHeadRelation("det|amod"))
  );

  /**
   * Shared by the four "if"-style alternatives below, so "if" and "though" count alike.
   */
  private static final NodePattern ifThough = N.lemma("if|though");
  private static final NodePattern irrealisVP = CommonPatterns.possiblyConj(or(
    or(N.withDependent("mark", ifThough),
      N.withDependent("advmod", N.form("only").withDependent("mark", ifThough)),
      N.withDependent("mark", N.form("as").withDependent("fixed", ifThough)),
      N.withDependent("nsubj", N.withPhraseStart(N.directlyAfter(ifThough))))
      .and(or(N.form("were"), 
              N.withDependent("cop|aux|aux:pass", N.form("were"))))
      .andNot(N.withHead(N.lemma("check|see"))),
    N.withHead("ccomp", N.pos("VB.*").lemma("wish"))
  ));

  /**
   * Matches x only when the token two places after it has form y. For "fish and chips",
   * neighbor(1) is "and" and neighbor(2) is "chips", so the conjunct must follow at once.
   */
  private static NodePattern xAndY(String x, String y) {
    return xAndYConj.form(x).withNeighbor(2, N.form(y));
  }

  /**
   * Must stay above xAndYSingular, whose initialiser calls xAndY and reads this field; declared
   * later, it would still be null then. The head has an "and"-joined conjunct marked Second, and
   * noDependents rejects any other conj, so there is exactly one conjunct.
   */
  private static final NodePattern xAndYConj = N.withDependent("conj", N.markAs("Second").withDependent("cc", N.form("and")))
    .noDependents("conj", not(N.alreadyMarkedAs("Second")));

  /**
   * Subjects read as one unit and so counted singular by getConjNumber: "who"/"what" with a
   * conjunct, hyphenated sequences such as "X-and-Y", and a fixed list of idiomatic pairs.
   */
  private static final NodePattern xAndYSingular = or(
    N.form("who|what").withDependent("conj"),
    N.inFormSequence(0, ".*", "-", "and", "-"),
    xAndY("fish", "chips"),
    xAndY("sausage", "mash"),
    xAndY("bread", "butter"),
    xAndY("day", "night"),
    xAndY("night", "day"),
    xAndY("doom", "gloom"),
    xAndY("toil", "trouble"),
    xAndY("nook", "cranny"),
    xAndY("mover", "shaker"),
    xAndY("sweat", "tears"),
    xAndY("part", "parcel"),
    xAndY("heart", "soul"),
    xAndY("carrot", "stick"),
    xAndY("ball", "chain"),
    xAndY("cut", "thrust"),
    xAndY("hustle", "bustle"),
    xAndY("spit", "polish"),
    xAndY("food", "drink"),
    xAndY("plug", "play"),
    xAndY("rock", "roll"),
    xAndY("wear", "tear"),
    xAndY("show", "tell"),
    xAndY("drag", "drop")
  );

  /**
   * Builds a map from first word to the second words it pairs with. Blank lines are skipped and
   * text is lower-cased with Locale.ROOT. Lines that do not split into exactly two parts on " and
   * " are dropped. A line "Salt and Pepper" yields key "salt" with list ["pepper"]. LinkedHashMap
   * keeps file order, and a repeated line adds its second word twice.
   */
  private static Map<String, List<String>> XAndYAmbList() {
    final Map<String, List<String>> x2y = new LinkedHashMap<>();
    for (String str : WordSet.loadLines("en/x_and_y_ambiguous.txt")) {
      if (str.isBlank()) continue;
      final String[] parts = str.toLowerCase(Locale.ROOT).split(" and ");
      if (parts.length == 2) {
        x2y.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1]);
      }
    }
    return x2y;
  }

  /**
   * Loaded once during class initialisation. getConjNumber looks up the subject's lower-case form
   * and compares the list with the word two tokens later.
   */
  private static final Map<String, List<String>> xToYAmbiguous = XAndYAmbList();

  /**
   * Either an expletive construction or a predicate whose copula comes after it, so the subject
   * follows "be". getConjNumber then does not force plural for an "and" subject.
   */
  private static final NodePattern subjectAfterBe = or(
    EnglishTreePatterns.withSyntacticExpletive(),
    N.markAs("Predicate").withDependent("cop", N.after("Predicate"))
  );
  /**
   * The predicate could be a plural noun, not a verb. Either it is the root with only subject
   * dependents, or it is a relative clause with a plural subject right before it, followed by a
   * clause with a "by" phrase. checkAgreement drops the report when the subject is plural and this
   * matches.
   */
  private static final NodePattern notVerb = 
    N.potentialPos("NNS").andOr(
      ROOT.withOnlyDependents(N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")),
      N.withHeadRelation("acl:relcl") 
        .withDependent("nsubj", N.pos("NNS").directlyBeforeHead())
        .directlyBefore(N.withHeadRelation("acl|advcl|xcomp").withDependent("obl", EnglishTreePatterns.byPP))
  );
  /**
   * The subject has a preceding acl that could be a gerund and is not definitely intransitive, so
   * the gerund phrase might be the real subject. A singular verb is then not reported.
   */
  private static final NodePattern possibleCsubj = N.withDependent("acl", N.potentialPos("VBG").beforeHead() 
    .andNot(EnglishValences.definitelyIntransitive));
  /**
   * "i" directly followed by letters with no space between, so it is part of one written word, not
   * the pronoun. Excluded from iDisagreement.
   */
  static final NodePattern misparsedId = N.inFormSequence(0, "i", "\\p{L}+").noSpaceAfter();

  /**
   * A token tagged VB that could be an adjective, whose subject is a lone "he/she/it" not directly
   * before an auxiliary. Adjectives that are attributive-only or unlikely are excluded, as are
   * predicates with particles, xcomps or auxiliaries. checkAgreement then offers inserting " is"
   * after the subject.
   */
  private static final NodePattern misparsedAdjCopula = N.pos("VB").potentialPos("JJ")
    .withDependent("nsubj", N.form("s?he|it").noDependents("conj|appos").andNot(N.directlyBefore(N.withHeadRelation("cop|aux|aux:pass"))))
    .andNot(Semantics.attributiveOnlyAdj)
    .andNot(Semantics.unlikelyToBeAdj)
    .noDependents("compound:prt|xcomp|cop|aux|aux:pass");

  /**
   * The subject may belong to the phrase before it. Cases: an object-like NP right after a
   * clause-level verb; a phrase right after noun+preposition; or "a/an ADJ noun," before a
   * possibly imperative root with a comma between them. The first case skips I/he/she/we and
   * wh-phrases, and skips pairs where both the verb and the NP involve "it". Such subjects are not
   * checked.
   */
  static final NodePattern possiblyMisattachedNP =
    N.beforeHead().andOr(
      N.markAs("CouldBeObj").noForm("I|s?he|we").andNot(Questions.whPhrase)
        .withPhraseStart(N.directlyAfter(
          N.pos("VB.*").andOr(
            N.withHeadRelation("acl.*|advcl|[cx]comp"),
            ROOT.withDependent(".*", Questions.whPhrase),
            ROOT.and(ClausalComplements.verb_NPToInf_Gerund).noDependents("obj")
          ).andNot(N.withDependent(".*", N.form("it")).and(markedNodeMatches("CouldBeObj", N.form("it")))))),
      N.withPhraseStart(N.directlyAfter(N.pos("IN").directlyAfter(N.pos("NN.*")))),
      N.markAs("Subj").withDependent("det", N.form("a|an").beforeHead())
        .withDependent("amod", N.beforeHead())
        .withHead("nsubj", imperativePossible.withHeadRelation("root").markAs("ROOT"))
        .withDependent("punct", comma.between("Subj", "ROOT"))
    );
  /**
   * Copula "is" where singular may be right even with a plural-looking subject: a noun predicate
   * with a determiner or possessive, an adjective whose subject has a comparative, a determiner,
   * or a currency or unit amount. Pronoun subjects like "these", "I" and "they" are excluded.
   * subjectNumber returns ambiguous on a match.
   */
  private static final NodePattern singularCopulaAllowed = N.withDependent("cop", N.form("is"))
    .andOr(N.pos("NN.*").withDependent("det|nmod:poss"),
           N.pos("JJ.*").withDependent("nsubj", N.withDependent("amod", N.pos("JJR"))),
           N.pos("DT"),
           N.withDependent("nummod").andOr(
             currencyPattern.withDependent("nsubj", currencyPattern.withDependent("nummod")),
             uomPattern.withDependent("nsubj", uomPattern.withDependent("nummod")))
    ).noDependents("nsubj", N.form("these|I|you|s?he|we|they"));
  /**
   * A word that could be a plural noun or a third-person verb, with a possible base verb right
   * after it as advmod or obj.
   */
  private static final NodePattern couldBeNnsVb = N.potentialPos("NNS").noForm("eats|collects")
    .withDependent("advmod|obj", N.directlyAfterHead().potentialPos("VB"));

  /**
   * Subject "these" directly followed by "is"; checkAgreement then suggests "there", giving "there
   * is".
   */
  private static final NodePattern theseIs = N.inFormSequence(0, "these", "is");
  /**
   * A time unit or "time" led by a det/amod phrase right before it, as in "these days". Such a
   * root does not count as hosting a relative clause.
   */
  private static final NodePattern leadingTheseDays = or(timeUnits, N.lemma("time"))
    .withDependent("det|amod", CommonPatterns.firstChildPhrase.directlyBeforeHead());

  /**
   * The predicate is a relative clause on a noun that is not an advmod, whose host is not a
   * leading time phrase, and not inside a "when" clause. With definitelyRelativizer, this decides
   * if the subject is a relative pronoun.
   */
  private static final NodePattern realRelCl = 
    N.withHead("acl:relcl", N.pos("NN.*").noHeadRelation("advmod"))
      .andNot(N.withHead(ROOT.and(leadingTheseDays)))
      .andNot(N.inPhrase(ROOT.withDependent("mark", N.form("when"))));

  /**
   * A postposed nmod/nummod with a conjunct after it, as in "the size of the box and lid". The
   * conjunct may belong to the nmod, so the count is ambiguous.
   */
  private static final NodePattern modConjAmbiguity = N.withDependent("nmod|nummod", N.afterHead().markAs("Nmod"))
    .withDependent("conj", N.after("Nmod"));

  /**
   * The sentence's first word is a proper noun, an indefinite like "someone" (not "no-"), or
   * informal address, attached as nsubj or vocative to a base or present verb that can be
   * imperative. It may be an address ("John, come here"), so checkAgreement offers a comma after
   * it.
   */
  private static final NodePattern possiblyVocative = 
    CommonPatterns.firstWord.andOr(N.pos("NNP"), someAnyEveryNoAnimate.noForm("no.*"), StyleRules.informalAddressing).markAs("Subj")
      .withHead("nsubj|vocative", N.pos("VBP?").noMatchUntil("Subj", N.noHeadRelation("advmod")).andNot(Semantics.neverImperative));

  /**
   * An "of/from/for" modifier after the conjunct marked Conj, so it may govern both conjuncts.
   */
  private static final NodePattern unitingNmod = N.withDependent("nmod|obl", N.after("Conj").withDependent("case", N.form("of|from|for")));
  /**
   * Coordinations that may name one thing: a shared "of/from/for" modifier on either conjunct, a
   * capitalised name paired with a compound ending in a capitalised word, "this/that X and Y" with
   * only det/conj dependents and a singular second conjunct, or a modified group noun or
   * non-living head. getConjNumber returns ambiguous for them.
   */
  private static final NodePattern possiblyUnitingSharedArgument = N.pos("NNP?|VBG").withDependent("conj", N.withDependent("cc", N.form("and")).markAs("Conj"))
    .andOr(

      unitingNmod,
      markedNodeMatches("Conj", unitingNmod),
      CommonPatterns.capitalized.and(markedNodeMatches("Conj", not(CommonPatterns.capitalized).withDependent("compound|nmod:poss", CommonPatterns.capitalized))),
      N.withDependent("det", N.form("this|that").beforeHead()).withOnlyDependents(N.withHeadRelation("conj|det"))
        .and(markedNodeMatches("Conj", N.pos("NN"))),
      N.withDependent("nmod:poss|amod").noDependents("nummod")
        .andOr(Semantics.anyGroup,
          custom(n -> {
            // Non-animate heads with possessive or adjectival modifiers may share them with both
            // conjuncts; human-like and animal heads are treated as separate entities.
            var animacy = Semantics.animacy(n);
            return animacy != Semantics.Animacy.humanLike && animacy != Semantics.Animacy.animal;
          }))
    );
  

  /**
   * An adjective conjunct after a head whose xcomp comes before it, so the first clause's verb is
   * understood in the second.
   */
  private static final NodePattern xcompEllipsis = N.potentialPos("JJ").markAs("AdjConj")
    .withHead("conj", N.withDependent("xcomp", N.afterHead().before("AdjConj").pos("JJ.*|VBG")));


  /**
   * "which" with no punctuation before it, subject of a clause that may refer to a whole sentence
   * and has a VBZ verb. checkAgreement then offers commas around the clause.
   */
  private static final NodePattern addCommaBeforeWhich = N.form("which")
    .directlyAfter(not(PUNCT))
    .withHead("nsubj", PunctuationRules.possiblySententialRelative.and(possiblySkipDown("cop|aux|aux:pass", N.pos("VBZ"))));



  /**
   * Names needing capitals or labelled PRODUCT; used to decide plural for coordinated names.
   */
  private static final NodePattern namedEntityLike = or(needsCapitalization, N.label("PRODUCT")); 
  /**
   * A bare base verb conjoined to a verb with an auxiliary that is not "do", not contracted and
   * not negated, as in "they will come and brings". The auxiliary is marked ElidedAux so
   * findElidedAux can offer to repeat it.
   */
  private static final NodePattern auxEllipsis = N.pos("VB").noDependents("cop|aux|aux:pass")
    .withHead("conj", N.withDependent("aux", baseAux.noLemma("do").andNot(startsWithApostrophe).markAs("ElidedAux")).andNot(negated));
  /**
   * "or", "nor" or "/" as cc of the last conjunct of a subject. Marks Predicate, Subj and
   * LastConj; LastConj is a flat continuation directly after the conjunct if present, else the
   * conjunct itself, and no conjunct may follow it.
   */
  static final NodePattern orInCompoundSubject = N.form("n?or|/").withHead("cc", N.withHead("conj", 
      N.withHead("nsubj(:pass)?", N.markAs("Predicate")).noDependents("amod").markAs("Subj"))
      .andOr(
        N.withDependent("flat", N.directlyAfterHead().markAs("LastConj")),
        N.markAs("LastConj")
      )
    .noDependents("conj", N.after("LastConj")));

  /**
   * The verb must agree with the conjunct nearest to it. With the subject after the finite verb,
   * as in "Is he or they...", Subj is nearest; otherwise LastConj. Subjects errorPattern already
   * reports return null, so one error is not reported twice.
   */
  static NodePattern orAgreement() {
    return orInCompoundSubject.and(custom((or, match) -> {
      Node subject = match.getMarkedNode("Subj");
      Node predicate = match.getMarkedNode("Predicate");
      Node closest = subject.isAfter(EnglishTreePatterns.findFiniteVerb(predicate)) ? subject : match.getMarkedNode("LastConj");
      match = checkAgreement(predicate, match, closest);
      return match == null || errorPattern.matches(subject)? null : match;
    })).message("In formal writing, verbs usually agree with the closest nouns in compound subjects joined by '$_'");
  }

  /**
   * Takes the verb number from the finite verb and stops when that is ambiguous. Duplicated verbs
   * are handled first. On a conflict, the match gets touched and reported nodes and correctors, in
   * the order below; some suspected misparses cancel it after that. Returns null when nothing is
   * wrong.
   */
  private static @Nullable NodeMatch checkAgreement(Node predicate, NodeMatch match, Node subject) {
    Node finite = EnglishTreePatterns.findFiniteVerb(predicate);
    Number verbNumber = Number.verbNumber(finite);
    if (verbNumber == Number.ambiguous) return null;
    Number subjectNumber = subjectNumber(subject, predicate);

    // For "The cats is are" with a plural subject, the neighbor "are" agrees while "is" conflicts,
    // so "is" is deleted. When both verbs have the same tag, no choice is made. When neither
    // conflicts, the checks below find no conflict and return null.
    Node neighbor = findDuplicateNeighbor(finite);

    if (neighbor != null) {
      if (haveSamePos(neighbor, finite)) return null;
      if (subjectNumber.conflictsWith(Number.verbNumber(neighbor))) {
        return match.withCorrector(NodeCorrector.replace(neighbor, ""));
      }
      if (subjectNumber.conflictsWith(verbNumber)) {
        return match.withCorrector(NodeCorrector.replace(finite, ""));
      }
    }

    if (subjectNumber.conflictsWith(verbNumber)) {
      // Touches the modifier noun as well, since a correction may change it.
      match = match.withTouchedNodes(finite, predicate, subject, Number.findOfNmod(subject));
      // For a relative pronoun the real number comes from its host noun, used only when exactly
      // one candidate exists.
      boolean relativizer = isRelativizer(subject, predicate);
      Node relHost = null;
      if (relativizer) {
        List<Node> candidates = EnglishTreePatterns.findRelativeClauseHostCandidates(subject, predicate);
        if (candidates.size() == 1) {
          relHost = candidates.get(0);
        }
      }

      if (theseIs.matches(subject)) {
        match = match.withCorrector(NodeCorrector.replace(subject, "there"));
      }
      // Only when the subject directly precedes the predicate, where a missing preposition could
      // make an earlier noun the head.
      if (subject.nextNode() == predicate) match = suggestMissingPrepositions(predicate, subject, verbNumber, match);

      // With a unique host, the host's own subject head is used as the predicate. The first set
      // offers corrections for the subject's number and the second for the verb's. The second is
      // skipped when a relative pronoun has no unique host, because npHead would be the pronoun
      // itself.
      Node npHead = relHost != null ? relHost : subject;
      Node npPredicate = relHost == null ? predicate : AgreementSet.subjectHead(npHead);
      match = new AgreementSet(npHead, subjectNumber, npPredicate).changeNumber(match);
      if (!relativizer || relHost != null) 
        match = new AgreementSet(npHead, verbNumber, npPredicate).changeNumber(match);

      // Vocative-like subjects and gerund clausal subjects get a comma after the subject phrase,
      // reported at its end.
      if (possiblyVocative.matches(subject) || gerundCommaAdverbial.withHeadRelation("csubj").matches(subject)) {
        Node subjEnd = subject.phraseEnd();
        match = match.withCorrector(NodeCorrector.insertAfter(subjEnd, ",")).withReportedNode(subjEnd);
      }

      if (addCommaBeforeWhich.matches(subject)) {
        PhraseCommaChange change = PunctuationRules.addCommasQuoteAware(predicate, CommaLicense.NeedCommas.around);
        if (change != null) {
          match = match.withCorrector(change.correct()).withReportedNode(subject);
        }
      }

      // A contracted negation such as the n't in "isn't" is reported with the verb, so the whole
      // contraction is highlighted.
      Node negation = StreamEx.of(predicate.findDependents("advmod"))
        .findFirst(contractedNot::matches)
        .orElse(null);
      match = match.withReportedNodes(negation, finite);

      if (relativizer) {
        match = match.withTouchedNodes(subject.hierarchy());
      }

      // Repeats the auxiliary of a preceding conjoined verb after the subject, e.g. " will".
      Node elidedAux = findElidedAux(predicate);
      if (elidedAux != null) {
        match = match.withCorrector(NodeCorrector.insertAfter(subject.phraseEnd(), " " + elidedAux.lowForm()));
      }

      // These cancellations run after the correctors are built but still discard the whole match.
      if (subjectNumber == Number.plural && notVerb.matches(predicate)) {
        return null;
      }

      if (verbNumber == Number.singular && possibleCsubj.matches(subject)) {
        return null;
      }

      // Does not cancel: a plural verb that may be an adjective gets a " is" insertion, and other
      // grammar checkers take precedence.
      if (verbNumber == Number.plural && misparsedAdjCopula.matches(predicate)) { 
        match = match.withReportedNode(subject)
          .withCorrector(NodeCorrector.insertAfter(subject, " is"))
          .concedingToOtherGrammarCheckers();
      }

      return touchSuspiciousSentenceBounds(match, predicate.tree());
    }
    return null;
  }

  /**
   * The previous token counts as a duplicate only when it has the same lemma and is parsed like a
   * duplicated verb or attached as dep. The next token also needs the same lemma and must pass
   * checkNextVerbDuplication. The previous token is tried first.
   */
  private static @Nullable Node findDuplicateNeighbor(Node finite) {
    Node prev = finite.prevNode();
    if (prev != null && CommonPatterns.haveSameLemma(prev, finite) &&
        (EnglishTreePatterns.duplicateVerbParsedAsSubj.matches(prev) || 
          prev.hasHeadRelation("dep"))) {
      return prev;
    }
    Node next = finite.nextNode();
    if (next != null && CommonPatterns.haveSameLemma(next, finite) && checkNextVerbDuplication(finite, next)) {
      return next;
    }
    return null;
  }
  /**
   * If the next token is the finite verb's head, the finite verb must hang on it as dep. If the
   * finite verb is an auxiliary, the next must have the same relation. Otherwise the next must be
   * an xcomp or ccomp.
   */
  private static boolean checkNextVerbDuplication(Node finite, Node next) {
    if (finite.head() == next) return finite.hasHeadRelation("dep");
    else if (finite.hasHeadRelation("cop|aux|aux:pass")) {
      return next.hasHeadRelation(finite.headRelation()); 
    }
    else return next.hasHeadRelation("[xc]comp");
  }

  /**
   * The noun subject follows a potential noun, skipping adjectival modifiers between them; that
   * earlier noun is marked NmodHead.
   */
  private static final NodePattern findPotentialNmodHead = 
    N.pos("NN.*").and(afterSkipping(N.withHeadRelation("amod"), 
        N.potentialPos("NN.*").markAs("NmodHead"))); 

  /**
   * Takes the earlier noun as the possible head and gathers prepositions from its nominal
   * valences, deduplicated, excluding "of" and those not applicable to the subject. Each gives an
   * insertion after that noun, e.g. " for" if valences list "for".
   */
  private static NodeMatch suggestMissingPrepositions(Node predicate, Node subject, Number verbNumber, NodeMatch match) {
    NodeMatch found = findPotentialNmodHead.match(subject);
    if (found == null) return match;
    Node prev = found.getMarkedNode("NmodHead");
    // If the earlier noun also disagrees with the verb, a preposition would not help, so the match
    // is unchanged.
    if (verbNumber.conflictsWith(subjectNumber(prev, predicate))) return match;
    List<String> prepositions = StreamEx.of(EnglishValences.potentialValences(prev))
      .flatCollection(a -> a.arguments)
      .distinct()
      .select(EnglishValences.NominalArgument.class)
      .map(a -> a.preposition)
      .filter(p -> {
        return p != null && !p.equals("of") && SemCompatibility.isPrepositionApplicable(p, subject);
      })
      .toList();
    return prepositions.isEmpty()
      ? match
      : match.withReportedNode(prev)
      .withCorrectors(StreamEx.of(prepositions)
        .map(p -> NodeCorrector.insertAfter(prev, " " + p))
        .toList());
  }

  /**
   * A "since" clause inside the acl:relcl of a root that is not a clause.
   */
  private static final NodePattern rootMisparsedAsRelativeSubClause = N.withDependent("mark", N.form("since"))
    .inPhrase(N.withHead("acl:relcl", ROOT.andNot(EnglishTreePatterns.clause)));

  /**
   * "that entails/means/implies" parsed as a relative clause, with nothing after the verb.
   */
  private static final NodePattern sententialThatClause = N.inFormSequence(1, "that", "entails|means|implies")
    .withHeadRelation("acl:relcl")
    .noDependents(N.afterHead());

  /**
   * A dependent-less possible base verb, followed by a space and then a quote with no space before
   * a verb.
   */
  private static final NodePattern imperativeWithQuotedObject =
    N.noDependents().spaceAfter().directlyBefore(aposOrQuote.noSpaceAfter().directlyBefore(N.pos("VB.*"))).potentialPos("VB");

  /**
   * A verb directly followed by an unspaced 's.
   */
  private static final NodePattern typoApostropheS = N.pos("VB.*").directlyBefore(apostropheS.noSpaceBefore());
  /**
   * A word right after "=".
   */
  private static final NodePattern looksLikeCode = N.directlyAfter(N.form("=")).trace("looksLikeCode");

  /**
   * Tested against the predicate; any alternative skips the check. The first group applies only
   * within the local tree. The second covers subjects that are not English words, "I", "dear",
   * words like "controls" that could be verbs, and quoted imperatives. The rest covers inverted
   * questions, "as it were", time-phrase copulas that already agree, subjunctives, ellipsis,
   * code-like text, "let's" and similar.
   */
  private static final NodePattern noVerbAgreementCheck =
    or(
      N.inLocalTree().andOr(
        capitalizedMiddle,
        N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", or(
          N.pos("JJ").noPos("NN.*").withDependent("conj"),
          N.withDependent("nmod", N.withDependent("compound", N.beforeHead())),
          N.form("one").directlyBeforeHead().withHead("nsubj", N.potentialPos("NN"))
        ))
      ),

      N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", or(
        N.pos("NNS?").andNot(custom(node -> EnglishHunspell.isEnglishWord(node.form(), true))), 
        N.form("I|dear"),
        N.potentialPos("VBZ").andOr(N.form("controls|checks"), N.inLocalTree()).noDependents("det", N.onlyPos("DT")),
        imperativeWithQuotedObject
      )),

      N.withDependent("csubj:pass", N.afterHead()),


      sententialThatClause,
      WordOrder.topLevelInvertedQuestion,
      Questions.questionWithOmittedAux.withDependent("nsubj|obj", N.form("any(one|body|thing)")),
      unlikelyToBeVerb.noDependents("cop"),
      N.pos("NN.*").withDependent("nsubj", or(timePoints, timeUnits.noDependents("det|nmod:poss")))
        .withDependent("cop", custom(cop -> !Number.verbNumber(cop).conflictsWith(subjectNumber(cop.head(), cop)))),
      N.inFormSequence(2, "as", "it", "were"),
      N.withDependent("advmod", EnglishTreePatterns.negation.noSpaceBefore().directlyAfter(letterWord.noPos())),
      irrealisVP,
      xcompEllipsis,
      looksLikeCode,
      N.withDependent("mark", N.form("with")),
      rootMisparsedAsRelativeSubClause,
      EnglishTreePatterns.letS,
      typoApostropheS,
      N.withDependent("mark", N.form("than")).withHead("advcl", N.pos("VBG").noDependents("cop|aux|aux:pass")).trace("misparsed 'anyone going faster than you is a maniac'")
    );

  /**
   * All four must pass; checked after checkAgreement in errorPattern, so only a confirmed conflict
   * is examined.
   */
  private static boolean shouldCheckAgreement(Node predicate, Node subject) {
    return !(noVerbAgreementCheck).matches(predicate)
      && !maybeIntroMisclassifiedAsSubject(subject, predicate)
      && !wheyThey.matches(subject)
      && !possiblyMisattachedNP.matches(subject);
  }

  /**
   * If the tree does not end in ".", "?" or "!", the last token is touched too, since the sentence
   * may continue. Assumes a non-empty tree; get(size-1) throws on an empty one.
   */
  private static NodeMatch touchSuspiciousSentenceBounds(NodeMatch match, Tree tree) {
    Node lastNode = tree.nodes().get(tree.nodes().size() - 1);
    if (!lastNode.hasForm("[.?!]")) {
      match = match.withTouchedNode(lastNode);
    }
    return match;
  }

  /**
   * Spaced dashes, commas and parentheses; an unspaced hyphen does not count.
   */
  private static final NodePattern introSeparator = or(dashes.andNot(noSpaceHyphen), N.form("[,()]"));

  /**
   * Exactly one separator between subject and predicate suggests an introductory phrase parsed as
   * subject. Zero separators, or two (a paired aside), do not.
   */
  private static boolean maybeIntroMisclassifiedAsSubject(Node subject, Node predicate) {
    return subject.nextUntil(predicate).filter(introSeparator::matches).count() == 1;
  }

  /**
   * A closing parenthesis directly before an nmod, or an adjective on one.
   */
  private static final NodePattern closingBracket =
    closingParen.directlyBefore(or(N.withHeadRelation("nmod"),N.withHead("amod", N.withHeadRelation("nmod"))));
  /**
   * A first word that could be a past/gerund verb and modifies a noun, or is unlikely to be a
   * noun, attached as subject of a possible noun. The sentence may lack a subject.
   */
  private static final NodePattern misparsedSubjectlessSentence = or(
    N.withDependent("amod", CommonPatterns.firstWord.potentialPos("VB[DG]")),
    CommonPatterns.firstWord.and(EnglishTreePatterns.unlikelyToBeNoun)
  ).withHead("nsubj(:pass|:outer)?|csubj(:pass)?", N.potentialPos("NN.*").andNot(EnglishTreePatterns.unlikelyToBeNoun));

  /**
   * A proper noun under a proper noun that is itself a compound of a non-proper noun.
   */
  private static final NodePattern nnpConjCompound = N.pos("NNP").withHead(N.pos("NNP").withHead("compound", N.noPos("NNP")));

  /**
   * Subjects whose parse is doubtful and whose number is set to ambiguous. They include "auto"
   * right before its head, case words after unknown tokens, conjunctions inside modifiers,
   * "after/before" modifiers, "re-...ing" adjectives, "typing assist(s)", and a parenthesis right
   * after the subject.
   */
  private static final NodePattern possiblyMisparsedSubject = or(
    N.form("auto").directlyBeforeHead().noDependents(),
    N.withDependent("case", caseAfterUnknown.directlyAfter(N.withDependent("cop"))),
    N.withDependent("nmod|compound", N.withDependent("conj", not(nnpConjCompound))),
    N.withDependent("conj", N.withDependent("cc").withDependent("compound").noDependents("cop")),
    misparsedSubjectlessSentence,
    N.withDependent("nmod", N.withDependent("case", N.form("after|before"))),
    N.withDependent("amod", N.inFormSequence(2, "re", "-", ".*ing")).directlyBeforeHead(),
    N.inPhrase(N.inFormSequence(1, "typing", "assists?")),
    N.directlyBefore(openingParen.before(closingBracket))
  );

  /**
   * A subject opening or closing with a tight quote, wholly inside tight quotes, or with a quote
   * as punct dependent.
   */
  private static final NodePattern quotedSubject = or(
    N.withPhraseStart(aposOrQuote.noSpaceAfter()),
    N.withPhraseEnd(aposOrQuote.noSpaceBefore()),
    N.withPhraseStart(N.directlyAfter(aposOrQuote.noSpaceAfter())).withPhraseEnd(N.directlyBefore(aposOrQuote.noSpaceBefore())),
    N.withDependent("punct", aposOrQuote)
  );

  /**
   * A modifier with a human or animal possessor, as in "one of my friends who"; the host may not
   * be the one the verb agrees with.
   */
  private static final NodePattern oneOfMy = N.withHeadRelation("nmod").withDependent("nmod:poss", or(Semantics.Animacy.humanLike.pattern, Semantics.Animacy.animal.pattern));
  /**
   * iDisagreement() runs during this initialiser, so every pattern it reads must be declared
   * above. A subject or vocative-like word is first checked by checkAgreement against its head,
   * then filtered by shouldCheckAgreement.
   */
  static final NodePattern errorPattern = or(
    or(
      EnglishTreePatterns.subject, possiblyVocative)
      .and((subj, match) -> checkAgreement(subj.head(), match, subj))
      .and(subj -> shouldCheckAgreement(subj.head(), subj)),
    iDisagreement()
    ).message("Subject-verb agreement seems to be violated");

  /**
   * Checks run in order, and the first decisive one wins: broken parse, quoting, clausal subject,
   * coordination, appositives, suspected misparse, copula exceptions, relative pronouns, then the
   * noun itself. A null predicate skips the checks that need it.
   */
  static @NotNull Number subjectNumber(Node subject, @Nullable Node predicate) {
    if (brokenSubj.matches(subject)) return Number.ambiguous;

    if (predicate != null && quotedSubject.matches(subject)) return Number.ambiguous;

    // A clausal subject is singular only if singularCsubj matches; it is never plural.
    if (subject.headRelation().startsWith("csubj")) {
      return singularCsubj.matches(subject) ? Number.singular : Number.ambiguous;
    }
    List<Node> conjs = subject.findDependents("conj");
    if (!conjs.isEmpty()) {
      // A null result means the coordination decided nothing, so the checks continue as for a
      // single noun.
      Number coordinated = getConjNumber(subject, predicate, conjs);
      if (coordinated != null) return coordinated;
    }
    List<Node> appositives = subject.findDependents("appos");
    if (appositives.size() > 1) {
      return Number.ambiguous;
    }
    // An appositive right after the subject, such as a plural noun, may be the real head.
    if (appositives.size() == 1 && appositives.get(0).prevNode() == subject && appositives.get(0).hasPos("NNS?")) {
      return  Number.ambiguous;
    }
    
    if (possiblyMisparsedSubject.matches(subject) || CommonPatterns.beforeSlashOrParenth.matches(subject)) return Number.ambiguous;


    if (singularCopulaAllowed.matches(predicate)) return Number.ambiguous;
    // Takes the number of the host nouns. Conjunctions before the subject, conjunct hosts, "one of
    // my" hosts, doubtful hosts, hosts already in error, and quoted hosts all give ambiguous.
    // Otherwise the hosts must agree: hosts "book" and "books" give ambiguous.
    if (predicate != null && isRelativizer(subject, predicate)) {
      List<Node> hosts = EnglishTreePatterns.findRelativeClauseHostCandidates(subject, predicate);
      if (hosts.stream().anyMatch(n -> n.findDependents("conj").stream().anyMatch(c -> c.isBefore(subject))
                                       || n.hasHeadRelation("conj")
                                       || oneOfMy.matches(n)
                                       || possiblyMisparsedSubject.matches(n)
                                       || errorPattern.matches(n)
                                       || quotedSubject.matches(n)
                                       || CommonPatterns.beforeSlashOrParenth.matches(n))) {
        return Number.ambiguous;
      }
      // A host already reported by errorPattern gives ambiguous, so one error is not reported
      // twice.
      Set<Number> possibilities = StreamEx.of(hosts).map(SubjectVerbAgreement::npNumberWithoutConjuncts).toSet();
      return possibilities.size() == 1 ? possibilities.iterator().next() : Number.ambiguous;
    }

    // A singular noun with unresolved conjuncts, or with "and" before the predicate not preceded
    // by "between", gives ambiguous. "The distance between A and B is" stays singular.
    Number number = npNumberWithoutConjuncts(subject);
    if (number == Number.singular && (!conjs.isEmpty() || predicate != null && hasPossibleConjAmbiguityBetween(subject, predicate))) {
      return Number.ambiguous;
    }
    return number;
  }

  /**
   * Returns a number when the coordination decides it, or null to let subjectNumber continue.
   * Ambiguity checks run first, before the or/and rules.
   */
  private static @Nullable Number getConjNumber(Node subject, @Nullable Node predicate, List<Node> conjs) {
    if (possiblyUnitingSharedArgument.matches(subject) || Number.theAdjCoordination.matches(subject)) {
      return Number.ambiguous;
    }

    // Pairs listed in the ambiguous-pairs file are ambiguous even though joined by "and".
    if (xAndYConj.matches(subject)) {
      if (xToYAmbiguous.getOrDefault(subject.lowForm(), List.of()).contains(subject.neighbor(2).lowForm())) {
        return Number.ambiguous;
      }
    }
    if (xAndYSingular.matches(subject)) {
      return Number.singular;
    }
    // A parenthesis before the first conjunct suggests an aside, not a coordination.
    if (subject.nextUntil(conjs.get(0)).anyMatch(n -> n.hasForm("\\("))) {
      return Number.ambiguous;
    }

    if (modConjAmbiguity.matches(subject)) {
      return Number.ambiguous;
    }

    // The subject is the first conjunct, followed by its conj dependents in tree order.
    List<Node> allConjs = StreamEx.of(subject).append(conjs).toList();
    if (canDescribeSameEntity(allConjs)) {
      return Number.ambiguous;
    }
    if (allConjs.size() == 2 && Semantics.areSimilarOpposites(allConjs.get(0), allConjs.get(1))) {
      return Number.ambiguous;
    }

    // With "or/nor", a following verb needs both the first and last conjuncts plural to count
    // plural. A sentence-initial verb needs both singular to count singular. Anything else is
    // ambiguous.
    Node finite = predicate == null ? null : EnglishTreePatterns.findFiniteVerb(predicate);
    Node last = conjs.get(conjs.size() - 1);
    Node cc = last.findSingleDependent("cc");

    if (orInCompoundSubject.matches(cc) && finite != null) {
      if (finite.isAfter(subject)) {
        return conjunctNumber(subject) == Number.plural && conjunctNumber(last) == Number.plural ? Number.plural : Number.ambiguous;
      }
      else if (CommonPatterns.firstWord.matches(finite)) {
        return conjunctNumber(subject) == Number.singular && conjunctNumber(last) == Number.singular ? Number.singular : Number.ambiguous;
      }
    }

    // "and" gives plural by default. Exceptions: a "no/each/every" determiner, an appositive, all
    // conjuncts capitalised, a subject after "be", or "and not".
    if (cc != null && cc.hasForm("and")) {
      // Two conjuncts with the second opening with a comma read as an aside.
      if (allConjs.size() == 2 && (comma.matches(allConjs.get(1).phraseStart()))) {
        return Number.ambiguous;

      }

      if (!(N.withDependent("det", N.lemma("no|each|every")).matches(subject) || subject.hasDependent("appos") ||
          allConjs.stream().allMatch(capitalized::matches) || subjectAfterBe.matches(predicate) || (cc.isAfter(subject) && cc.nextNode() != null && cc.nextNode().hasForm("not")))) {
        return Number.plural;
      }
      // Capitalised conjuncts give plural only when all look like names and the first and last are
      // not one named entity. "A, B and C" with an appositive stays ambiguous.
      if (allConjs.stream().allMatch(namedEntityLike::matches) && !isSingleNamedEntity(allConjs.get(0), allConjs.get(allConjs.size() - 1))) {
        if (allConjs.size() > 2 && subject.hasDependent("appos")) {
          return Number.ambiguous;
        }
        return Number.plural;
      }
    }
    return null;
  }

  /**
   * "I" counts as plural here, so "or" rules never treat a conjunct "I" as singular.
   */
  private static Number conjunctNumber(Node conjunct) {
    return conjunct.hasForm("I") ? Number.plural : npNumberWithoutConjuncts(conjunct);
  }

  /**
   * True for the customs-and-border pattern spanning three tokens, or when the first and last
   * conjuncts share a named-entity annotation. A first conjunct with no annotations gives false.
   */
  private static boolean isSingleNamedEntity(Node node1, Node node2) {
    if (Semantics.customsAndBorderProtection.matches(node1) && node2 == node1.neighbor(3)) {
      return true;
    }
    var ner1 = node1.nerAnnotations().toSet();
    return !ner1.isEmpty() && node2.nerAnnotations().anyMatch(ner1::contains);
  }

  /**
   * True if any "and" lies between start and end with no "between" from start up to that "and".
   */
  private static boolean hasPossibleConjAmbiguityBetween(Node start, @NotNull Node end) {
    return start.nextUntil(end).anyMatch(cc -> cc.hasForm("and") && start.nextUntil(cc).noneMatch(n -> n.hasForm("between")));
  }

  private static boolean isRelativizer(Node subject, Node predicate) {
    return realRelCl.matches(predicate) &&
           definitelyRelativizer.matches(subject);
  }

  /**
   * Pronouns and some words are decided directly. Otherwise each det/amod specifier's number is
   * collected with the noun's own. If specifierNumber gives singular for "this", "this books" has
   * both and is ambiguous. A set with neither is also ambiguous.
   */
  private static @NotNull Number npNumberWithoutConjuncts(Node noun) {
    if (noun.hasLemma("some|the|that|none")) return Number.ambiguous;
    if (noun.hasForm("we|they|you")) return modifiedPronoun.matches(noun) ? Number.ambiguous : Number.plural;
    if (noun.hasForm("s?he|it|one|I")) return Number.singular;
    if (hasClauseCompoundAmbiguity.matches(noun) || QuantifierNounCompatibility.groupNumberIssue.matches(noun)) return Number.ambiguous;

    Set<Number> numbers = new HashSet<>();
    List<Node> specifiers = getSpecifiers(noun);
    for (Node det : specifiers) {
      Number number = Number.specifierNumber(det);
      if (number != null) {
        numbers.add(number);
      }
    }
    numbers.add(Number.npNumberGroupAware(noun));
    if (numbers.contains(Number.singular) == numbers.contains(Number.plural)) return Number.ambiguous;
    return numbers.contains(Number.singular) ? Number.singular : Number.plural;
  }

  /**
   * A leading "that" is dropped when the noun's head is a ccomp/xcomp, since it may be a
   * complementizer. subList returns a view of the found list.
   */
  private static List<Node> getSpecifiers(Node noun) {
    Node head = noun.head();
    List<Node> specifiers = noun.findDependents("det|amod");
    if (!specifiers.isEmpty() && specifiers.get(0).hasForm("that")
        && head != null && head.hasHeadRelation("ccomp|xcomp")) {
      return specifiers.subList(1, specifiers.size());
    }
    return specifiers;
  }

  /**
   * Subjects whose parse is not trusted and whose number is ambiguous. Cases: a bare-verb clausal
   * subject, nouns under a possible imperative, a subject after "part/half/third/quarter", a
   * subject after "hey", a subject after a coordinator in certain clause shapes, and any node with
   * a dep dependent.
   */
  private static final NodePattern brokenSubj = or(
    N.withHeadRelation("csubj").pos("VB"),

    N.withHeadRelation("nsubj").andOr(
      N.pos("NN.*").withHead(N.withHead("ccomp", possiblyImperativeVB.noDependents("obj")).noDependents("mark")),

      N.beforeHead().withDependent("amod", possiblyImperativeVB).withHead(N.potentialPos("NN.*"))
        .andNot(N.withNextSibling(N.beforeHead())),
      N.withPrevSibling(N.form("part|half|third|quarter").withHeadRelation("obl")
      )),

    N.withHeadRelation("nsubj(:pass)?").andOr(
      N.withPrevSibling(N.form("hey")).trace("misparsed vocative"),
      N.directlyAfter(N.withHeadRelation("cc")).markAs("Subj").andOr(
        N.withNeighbor(-2, N.pos("VBG").withDependent("case", N.form("before|after|since|until")))
          .noDependents(N.beforeHead()),
        N.withHead(N.withHead("conj|parataxis", ROOT.withDependent("conj", N.before("Subj"))))
      )
    ),

    N.withDependent("dep")
  );

  /**
   * Sentence-initial possible verb followed by a base verb that could be a noun, then a noun:
   * "verb compound noun".
   */
  private static final NodePattern couldBe_vb_compound_obj = CommonPatterns.firstWord.potentialPos("VB.*").withNeighbor(1, ROOT.pos("VB").potentialPos("NN").directlyBefore(N.pos("NN.*"))).withNeighbor(2, N.pos("NN.*"));
  /**
   * A noun with a preposition mark right after a possible-noun subject, so the two may be one
   * compound.
   */
  private static final NodePattern compoundMisparsedAsClause = N.pos("NN").withDependent("mark", N.pos("IN")).directlyAfter(N.directlyBeforeHead().withHeadRelation("nsubj").potentialPos("NN.*"));

  /**
   * "which" directly followed by a noun with an object right after it, which heads or conjoins to
   * a relative clause.
   */
  private static final NodePattern misparsedGenitiveWhich = N.form("which").directlyBeforeHead()
    .directlyBefore(N.potentialPos("NN.*").withDependent("obj", N.pos("NN.*").directlyAfterHead()
      .and(possiblySkipDown("conj", N.withDependent("acl:relcl")))));
  /**
   * Only "who", or "which"/"that" not after a comma and not in that pattern, with no dependents.
   */
  private static final NodePattern definitelyRelativizer = 
    or(N.form("who"), 
      N.form("which|that").andNot(misparsedGenitiveWhich)
      .andNot(N.directlyAfter(comma))
    ).noDependents();
  /**
   * Shapes where a verb may really be a noun in a compound, or a compound may be a clause.
   * Examples: "verb Capital Capital", clausal subjects with determiners, hyphenated compounds,
   * fixed technical phrases such as "pull request" or "git push", and subjects right before a
   * possible-noun root.
   */
  static final NodePattern hasClauseCompoundAmbiguity = or(
    N.potentialPos("VB").directlyBefore(capitalized.directlyBefore(capitalized)),
    couldBe_vb_compound_obj,
    N.withHeadRelation("csubj").andOr(
      N.withDependent("det"),
      N.noDependents("mark").withHead(N.pos("VBP?")).withDependent("obj", N.pos("NNS").withDependent("compound").noDependents("det|amod"))
    ),
    N.directlyBefore(N.directlyAfterHead().andOr(
      N.noDependents("obl").potentialPos("NNS?").withHead("acl", N.pos("NNS?")),
      N.withHead("obj", N.pos("VBG").withHeadRelation("csubj")))),
    N.directlyBefore(noSpaceHyphen).withNeighbor(2, N.markAs("Next")).withHead("nsubj", N.alreadyMarkedAs("Next")),
    N.directlyBeforeHead().directlyBefore(
      or(
        couldBeNnsVb, 
        ROOT.potentialPos("NN").noDependents("obj|obl:tmod").noDependents("xcomp", EnglishTreePatterns.withToMark)
            .andOr(
              N.noDependents("advmod").andNot(EnglishTreePatterns.unlikelyToBeNoun),
              N.directlyAfter(EnglishTreePatterns.possiblyImperativeVB)
            ), 
        N.withHeadRelation("advcl|dep|root").potentialPos("NN").directlyBefore(N.potentialPos("VBZ").andNot(startsWithApostrophe))
          .andNot(unlikelyToBeNoun),
        N.inFormSequence(1, "space", "cloud"),
        N.inFormSequence(1, "octopus", "deploy"),
        dockerCompose,
        composeForX,
        N.inFormSequence(1, "pull", "request"), 
        N.inFormSequence(0, "return", "type"),
        N.inFormSequence(0, "focus", "border"),
        N.inFormSequence(0, "foreground|background", "color"),
        N.inFormSequence(0, "query", "language"),
        N.inFormSequence(0, "build|compose", "artifacts?"),
        N.form("ready|instance|bar")
      )),
    N.directlyAfter(N.directlyBeforeHead().withHeadRelation("compound").pos("NNS")).pos("NN").potentialPos("VBN"),
    
    N.directlyBeforeHead().withHead("nsubj", N.potentialPos("NNS?")).withNextSiblingIncludingOtherSide(
       N.withHeadRelation("obl").withNextSibling(
          N.withHeadRelation("advcl").withPhraseStart(
            N.form("as").directlyAfter(N.pos("NNS?"))
          )
        )
     ),
    N.withPhraseStart(N.directlyAfter(ROOT.pos("NN").markAs("MisattachedCompound")))
      .withHead("nsubj(:pass|:outer)?|csubj(:pass)?", N.withHead("conj", N.alreadyMarkedAs("MisattachedCompound"))),
    compoundMisparsedAsClause,
    N.inFormSequence(0, "git", "push|pull|reset|add|commit|log|clean|clone|fetch|merge|rebase|revert").directlyBeforeHead(),
    N.beforeHead().withDependent("amod", CommonPatterns.firstChildPhrase.potentialPos("VBG")),
    N.beforeHead().markAs("Subj").withHead("nsubj.*",
        ROOT.andOr(
          N.potentialPos("NN.*").andOr(
              N.directlyAfter(N.inPhrase(N.alreadyMarkedAs("Subj"))).andOr(
                lastWord,
                N.directlyBefore(lastWord.pos("NN.*")), 
                N.withOnlyDependents(or(N.beforeHead(), N.withHeadRelation("punct|advcl")))
            ),
            N.directlyAfter(closingParen).and(markedNodeMatches("Subj", N.directlyBefore(openingParen)))
          ), 

          N.pos("VB").directlyBefore(verbAsCompoundToleratingHead).directlyAfter(N.pos("VB.*")),
          N.inFormSequence(1, "stack", "trace")
        ).noDependents("obj", N.before("Subj"))
    )
  ); 


  /**
   * A clausal subject counts singular when its head has no copula and is not a conjunct, it has no
   * conjoined object or oblique, and it shows no compound ambiguity.
   */
  private static final NodePattern singularCsubj = N.withHead("csubj.*", N.noDependents("cop").noHeadRelation("conj")).andNot(possiblySkipDown("i?obj|obl", N.withDependent("conj")))
    .andNot(hasClauseCompoundAmbiguity);

  /**
   * Handles "I" with a non-first-person verb. The alternatives cover were→was, are→am (not before
   * "not"), other forms of "be"→am, does→do, and third-person -s verbs inflected to the base form.
   */
  private static NodePattern iDisagreement() {
    NodePattern disagreement1Sg = 
      or(
        N.form("were").correct(NodeCorrector.replace("was")),
        N.form("are")
          .andNot(N.directlyBefore(N.lemma("not")))
          .correct(NodeCorrector.replace("am", "ate")),
        N.lemma("be").noForm("am|['’`‘][ms]|was|ai")
          .andNot(N.inFormSequence(0, "are", contractedNot.getFormRegex(), "I"))
          .and((node, match) -> {
            Node next = node.nextNode();
            boolean negated = next != null && next.hasLemma("not");
           
            boolean contracted = startsWithApostrophe.matches(node);
            String replacement = (contracted ? " " : "") + "am" + (negated ? " not" : "");
            if (contracted) {
              match = match.withReportedNode(node.prevNode());
            }
            return match.withCorrector(NodeCorrector.replaceNodes(node, negated ? next : node, replacement));
          }),
        N.form("does").correct(NodeCorrector.replace("do")),
        N.pos("VBZ").noForm("['’`‘]s").correct(NodeCorrector.inflect("VBP")));
    // "I" attached as subject to a verb with no auxiliary, or to a predicate whose auxiliary is
    // the marked verb. Subjunctives, several subjects, "rather", conjuncts and numbers, and
    // modified, quoted or misattached "I" are excluded.
    return N.form("I").lemma("I").withHead("nsubj(:pass|:outer)?|csubj(:pass)?",
      or(
        N.noDependents("cop|aux|aux:pass").markAs("Verb"),
        N.pos("JJ|VB[NDP]?|NN.*").withDependent("cop|aux|aux:pass", N.markAs("Verb"))
      ).andNot(CommonPatterns.possiblyConj(irrealisVP))
       .and(markedNodeMatches("Verb", disagreement1Sg.includeIntoReport()))
       .withOptionalDependent("advmod", EnglishTreePatterns.contractedNot.includeIntoReport())
       .andNot(EnglishTreePatterns.severalSubjects)
       .noDependents("advmod", N.lemma("rather")))
       .andNot(misparsedId).noDependents("conj|nummod")
       .andNot(possiblyMisattachedNP)
       .andNot(quotedSubject)
       .andNot(modifiedPronoun);
  }

  /**
   * A cop/aux node whose head's first cop/aux comes earlier; the first auxiliary itself never
   * matches. requireNonNull throws if such a node has no head.
   */
  static NodePattern secondaryAux() {
    Pattern pattern = Pattern.compile("cop|aux|aux:pass");
    return custom(node -> {
      if (pattern.matcher(node.headRelation()).matches()) {
        Node firstAux = EnglishTreePatterns.findFirstCopAux(Objects.requireNonNull(node.head()));
        return firstAux != null && firstAux.isBefore(node);
      }
      return false;
    });
  }

  /**
   * Returns the auxiliary to repeat, or null when the predicate has no auxiliary ellipsis.
   */
  static @Nullable Node findElidedAux(Node predicate) {
    NodeMatch match = auxEllipsis.match(predicate);
    return match == null ? null : match.getMarkedNode("ElidedAux");
  }

}
