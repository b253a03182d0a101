/*
 * Finds auxiliary-plus-verb chains where a verb's form does not suit the auxiliary before it, and
 * builds replacement suggestions. Modals and 'do' need a base form, 'be' needs a participle and
 * 'have' needs a past participle. rule() joins three patterns: auxCompatibility, haveComp and
 * haveBee. auxCompatibility first rules out many misparsed or ambiguous contexts. It then builds
 * one instance per predicate from its cop/aux/aux:pass dependents and runs checkAux on each
 * auxiliary in turn. checkAux classifies the auxiliary against the next node in the chain, then
 * calls baseFormCorrectors, beCorrectors or auxCorrectors. These read the shared aux list,
 * predicate, subject and index map.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.beforeSlashOrParenth;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.en.EnglishTreePatterns.afterAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.argumentParsedAsAdvcl;
import static ai.grazie.rules.en.EnglishTreePatterns.baseAux;
import static ai.grazie.rules.en.EnglishTreePatterns.beforeAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.findSubject;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.en.EnglishTreePatterns.typoReplacement;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeNoun;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.verbsMissingAdjPosTags;
import static ai.grazie.rules.en.EnglishTreePatterns.verbsMissingNounPosTags;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.EnglishValences.definitelyTransitive;
import static ai.grazie.rules.en.EnglishValences.lacksObligatoryArguments;
import static ai.grazie.rules.en.NonProgressive.prohibit;
import static ai.grazie.rules.en.SubjectVerbAgreement.subjectNumber;
import static ai.grazie.rules.en.UnexpectedVerb.verbsToNouns;
import static ai.grazie.rules.en.WordConfusion.wontWant;
import static ai.grazie.rules.en.WordSeparation.mayBe;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * @see #rule
 */
class AuxMainVerbForm {
  /**
   * Matches an apostrophe-s token written with any of four apostrophe characters; it can stand for
   * 'is' or 'has', so checkAux does not flag a VBN after it, and suggestVbn allows a VBN
   * suggestion for a following 'be'.
   */
  private static final NodePattern isHasAmbiguity = N.form("['’`‘]s");
  /**
   * suggestRemovingBe treats a match as a verb that could already be finite after the first 'be';
   * suggestVbn refuses a VBN suggestion for it.
   */
  private static final NodePattern possiblyFinite = N.potentialPos("VB[PZD]"); // NNS/VBZ, VB/VBP, NN/VB
  /**
   * One of the avoidActive cases, so 'be surprised that' is not turned into an active finite verb.
   */
  private static final NodePattern surpriseThat = N.lemma("surprise").withDependent("ccomp");
  /**
   * Part of avoidActive, so 'be going to' never gets a suggestion to drop 'be'.
   */
  private static final NodePattern goingTo = N.lemma("go").directlyBefore(N.form("to"));
  /**
   * A token with no space before a negation, such as 'do' in "don't"; messages and replacements
   * then treat the token and the negation as one unit.
   */
  private static final NodePattern beforeContractedNot = N.noSpaceAfter().directlyBefore(negation);
  /**
   * Excludes predicates that have a coordinator after the first auxiliary and another auxiliary
   * after that coordinator, so two coordinated auxiliaries are not checked as one chain.
   */
  private static final NodePattern auxCcAux =
    N.and(possiblySkipDown("advmod", N.withDependent("cc", N.after("FirstAux").markAs("CC"))))
      .withDependent("cop|aux|aux:pass", N.after("CC"));
  /**
   * A base-form predicate with a pronoun or proper-noun subject and a have/has/had auxiliary right
   * before it, without should/must; for these, auxCorrectors also offers inserting "to " ("he has
   * go" becomes "he has to go").
   */
  private static final NodePattern suggestHaveTo = N.pos("VB").markAs("Predicate")
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.pos("PRP|NNP"))
      .withDependent("aux", N.form("have|has|had").directlyBefore("Predicate"))
      .noDependents("aux", N.lemma("should|must"));
  /**
   * Shared by checkAux and haveComp.
   */
  private final static String HAVE_MESSAGE = "Verbs with 'have' auxiliary should be in participle form";

  /**
   * A token that could be a base verb or modal and has no noun-like dependents, so it is likely a
   * real verb; it decides when 'do' can be replaced by the next word and when an extra auxiliary
   * can be removed.
   */
  private static final NodePattern baseFormVerb =
    N.potentialPos("VB|MD").noDependents("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case");

  /**
   * Letters, punctuation, letters, but not an apostrophe contraction; a match before the first
   * auxiliary stops the rule.
   */
  private static final NodePattern wordInternalPunctuation =
    N.form("\\p{L}+\\p{P}+\\p{L}+").noForm("\\p{L}+['’`‘]+\\p{L}+");

  /**
   * "wend" with a subject, either its own or through its conj head; beCorrectors then offers
   * "went" with 'be' removed.
   */
  private static final NodePattern wendWentTypo =
    N.form("wend").and(possiblyConj(N.withDependent("nsubj.*")));
  /**
   * Predicates with passive-like arguments, or with a conjoined VBN lacking its own subject and
   * auxiliaries; for these, beCorrectors offers no '-ing' or be-removal suggestions, and
   * skipBaseFormSuggestion applies to VBN tokens.
   */
  private static final NodePattern suggestOnlyPassive =
    NodePattern.or(
      PassiveToActive.hasPassiveLikeArguments,
      N.withDependent("conj", N.pos("VBN").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl|cop|aux|aux:pass"))
    );
  /**
   * Tokens for which baseFormCorrectors skips the plain base-form inflection: 'will', definitely
   * transitive verbs with no object, and VBN tokens matching suggestOnlyPassive.
   */
  private static final NodePattern skipBaseFormSuggestion =
    NodePattern.or(
      N.lemma("will"),
      definitelyTransitive.noDependents("obj"),
      suggestOnlyPassive.pos("VBN")
    );
  /**
   * "have" used as a main verb, with an object or a to-infinitive xcomp; when it directly follows
   * a 'have' auxiliary, checkAux offers removing that auxiliary.
   */
  private static final NodePattern mainHaveVerb = N.form("have").andOr(
    N.withDependent("obj"),
    N.withDependent("xcomp", withToMark)
  );
  /**
   * A non-verb token at edit distance 1 from "be" in a cop/aux:pass/mark/nsubj slot, excluding
   * "we"; "bee" qualifies because one deletion gives "be".
   */
  private static final NodePattern beTypo =
    N.withHeadRelation("cop|aux:pass|mark|nsubj").noPos("VB.*").noForm("we")
      .and(n -> Levenshtein.INSTANCE.distance(n.lowForm(), "be") == 1);
  /**
   * A non-verb token at edit distance 1 from "been" in a copula, auxiliary or object slot, or with
   * a 'have' auxiliary.
   */
  private static final NodePattern beenTypo = NodePattern.or(
    N.withHeadRelation("cop|aux.*|obj"), // can be|been contraction
    N.withDependent("aux", N.lemma("have"))
  ).noPos("VB.*").and(n -> Levenshtein.INSTANCE.distance(n.lowForm(), "been") == 1);

  /**
   * When one of these is the subject and the verb directly follows 'be', beCorrectors offers
   * inserting "to", as in "the solution is use" becoming "the solution is to use".
   */
  private static final NodePattern toCopulaSubject =
    N.form("solution|option|strategy|tactics|approach");

  /**
   * The predicate's auxiliaries in the order findDependents returns them; index i in this list
   * equals the value stored for it in indices.
   */
  private final List<Node> auxVerbs;
  private final Node predicate;
  /**
   * The predicate's own subject, or for a conj predicate its head's subject; null when neither
   * exists, which disables several suggestions.
   */
  private final @Nullable Node subject;
  /**
   * Maps each auxiliary to its position, and the predicate to auxVerbs.size(), so next() can step
   * along the chain.
   */
  private final Map<Node, Integer> indices = new HashMap<>();

  AuxMainVerbForm(List<Node> auxVerbs, Node predicate) {
    this.auxVerbs = auxVerbs;
    this.predicate = predicate;
    // A conjoined predicate such as the second verb in "he is tired and go" often has no subject,
    // so the subject is taken from its head.
    var subj = findSubject(predicate);
    this.subject = subj != null ? subj :
                   predicate.hasHeadRelation("conj") ? findSubject(Objects.requireNonNull(predicate.head())) : null;
    for (int i = 0; i < auxVerbs.size(); i++) {
      indices.put(auxVerbs.get(i), i);
    }
    // The predicate gets the index after the last auxiliary; next() is only called for
    // auxiliaries, and callers check next != predicate first.
    indices.put(predicate, auxVerbs.size());
  }

  /**
   * Returns the following element of the chain: with auxVerbs [could, have] and predicate "been",
   * next(could) is "have" and next(have) is "been".
   */
  private Node next(Node aux) {
    int index = indices.get(aux);
    return index == auxVerbs.size() - 1 ? predicate : auxVerbs.get(index + 1);
  }

  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Grammar.AUX_MAIN_VERB_FORM",
      "Auxiliary+main verb form compatibility",
      "Some auxiliary verbs (e.g. 'do') expect infinitives, others expect participles (e.g. 'is walking' or 'has finished').",
      "https://grammar.collinsdictionary.com/easy-learning/what-is-an-auxiliary-verb-in-english",
      NodePattern.or(auxCompatibility(), haveComp(), haveBee()),
      new Example("It should <b>been</b> approved.", "'should' requires a base verb form", "It should <b>be</b> approved."),
      new Example("I <b>am go</b> there.", "'am' requires a participle", "I am <b>going</b> there.", "I <b>go</b> there.")
    );
  }

  /**
   * Matches 'have' followed by a token close to "been", either as an object directly after it or
   * as the head of 'have' used as an auxiliary; the node marked Been must also match
   * typoReplacement("been").
   */
  private static NodePattern haveBee() {
    return N.lemma("have")
      .andOr(
        N.withDependent("obj", N.directlyAfterHead().and(beenTypo).markAs("Been")),
        N.withHead("aux", beenTypo.markAs("Been").noDependents("case|nmod.*|det"))
      )
      .and(markedNodeMatches("Been", typoReplacement("been")));
  }

  /**
   * Builds the main pattern: it marks an auxiliary as FirstAux, filters out misparsed or ambiguous
   * contexts, then runs the per-auxiliary checks.
   */
  private static NodePattern auxCompatibility() {
    // A predicate with a 'do' auxiliary, no subject between them, no negation and no xcomp, that
    // could be a noun or gerund; 'do' may then be the main verb with the predicate as its object,
    // so the rule stands back.
    var possiblyMainDo = N.markAs("Finite")
      .withDependent("aux", N.lemma("do").markAs("Do"))
      .noDependents("nsubj", N.between("Do", "Finite"))
      .noDependents("advmod", EnglishTreePatterns.negation)
      .noDependents("xcomp").andOr(
        N.withDependent("advmod", N.pos("RB.*").between("Do", "Finite")),
        N.noDependents("i?obj", N.afterHead()),
        N.withHead("acl:relcl", skipUp("nmod", ROOT))
      ).potentialPos("NN.*|VBG");

    // Noun uses of 'will' and 'can': "at will", "general will", or 'can' directly after a singular
    // noun subject.
    var canWillAmbiguity = NodePattern.or(
      N.inFormSequence(1, "at", "will"),
      N.form("can").directlyAfter(N.pos("NN").withHeadRelation("nsubj")),
      N.inLocalTree().inFormSequence(1, "general", "will")
    );

    // An auxiliary that is capitalized mid-sentence, in a slash pair, quoted, after its head, next
    // to a quote, or unable to be a verb or modal blocks the whole predicate; 'ca' and 'wo', left
    // by splitting "can't" and "won't", and be/been look-alikes stay checkable.
    return N.withDependent("cop|aux|aux:pass", N.markAs("FirstAux"))
      .noDependents("cop|aux|aux:pass", or(
        capitalizedMiddle, EnglishTreePatterns.wordSlashWord, quotedWord,
        canWillAmbiguity, N.afterHead(), afterAposOrQuote,
        beforeAposOrQuote, N.noPotentialPos("VB.*|MD").noForm("ca|wo").andNot(beTypo).andNot(beenTypo)
      ))
      .andNot(auxCcAux)
      .andOr(
        N.noPos("VB.*"), not(capitalizedMiddle) // guards ('can')
      )
      .andNot(possiblyMainDo)
      .noDependents("acl:relcl|compound")
      .andNot(N.pos("VBN")
                .withDependent("obl:npmod", N.potentialPos("VBP?"))
                .directlyBefore(N.pos("NN.*")))
      .andNot(N.inFormSequence(0, "fed", "ex")) // 'Fed Ex'
      .andNot(N.withDependent("expl")
                .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
                .and(severalDependents("cop")))
      .andNot(N.pos("VBG") // leading 'seeing this, he...'
                .andOr(
                  not(possiblyConj(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))),
                  N.anyMatchUntil("FirstAux", comma)))
      .noForm("thanks") // 'thanks were in order...'
      .noMatchUntil("FirstAux", or(wordInternalPunctuation, N.withHeadRelation("advmod").noPos())) // word-internal punctuation or untagged adverbs before the first auxiliary
      .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_NODE)) // "'are' - un"
      .noDependents("nummod", N.directlyBeforeHead()) // "But 40 were scammed by..."
      .noDependents("det|advmod", N.form("no")) // "no-one had been"
      .and((predicate, match) -> {
        // Each auxiliary is checked in order and the first non-null result wins; all auxiliaries
        // are marked as touched so other rules see the whole chain as handled.
        var auxVerbs = predicate.findDependents("cop|aux|aux:pass");
        var sequence = new AuxMainVerbForm(auxVerbs, predicate);
        for (var verb : auxVerbs) {
          var result = sequence.checkAux(verb, match);
          if (result != null) {
            return result.withTouchedNodes(auxVerbs);
          }
        }
        return null;
      })
      .andNot(beforeSlashOrParenth)
      .noDependents("advcl", argumentParsedAsAdvcl)
      .noDependents(N.beforeHead().after("FirstAux").form("since|when").trace("misparsed mark"))
      .andNot(N.form("do").withDependent("cop").withDependent("nsubj", N.lemma("note")).trace("the note Do"))
      .andNot(N.pos("VBG").and(markedNodeMatches("FirstAux", N.form("is|was")))
                .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.pos("NN.*").noDependents("det", N.noForm("the")))
                .noDependents("cop|aux|aux:pass", not(N.alreadyMarkedAs("FirstAux")))
                .trace("seeing is believing"));
  }

  /**
   * What an auxiliary demands of the next node: a base form, a participle after 'be', or a past
   * participle after 'have'.
   */
  private enum AuxKind {NeedsBase, Be, Have}

  /**
   * Returns null when the auxiliary imposes no check here; the order matters, because a
   * base-demanding auxiliary is decided before 's, which could be a plural, and 'will' is excluded
   * from 'have' because a token can carry several lemma readings.
   */
  private AuxKind classify(Node aux, Node next) {
    if (baseAux.matches(aux)) {
      return baseAntipatterns.matches(predicate) ? null : AuxKind.NeedsBase; // syntax broken (se 'can hardly be wedged')
    }

    // An 's after an uppercase token, as in "CD's", may be a plural ending rather than 'is' or
    // 'has'.
    if (possiblePlural.matches(aux)) return null;

    if (aux.hasLemma("be")) {
      return AuxKind.Be;
    }

    // haveAntipatterns is matched on the next node, with the auxiliary marked as Aux so patterns
    // such as directlyAfter("Aux") can refer to it.
    if (aux.hasLemma("have") && !aux.hasLemma("will") && haveAntipatterns.match(next, NodeMatch.EMPTY.withMarkedNode("Aux", aux)) == null) {
      return AuxKind.Have;
    }
    return null;
  }

  /**
   * Returns a match with message and correctors for the first problem between aux and the next
   * node, or null; nextAuxCorrectors also calls it with an empty match to get corrections for a
   * later auxiliary.
   */
  private NodeMatch checkAux(Node aux, NodeMatch match) {
    Node next = next(aux);
    // With a subject that is not a noun, pronoun or verb, 'can' or 'will' is not checked.
    if (aux.hasForm("can|will") && subject != null && !subject.hasPos("NN.*|PRP|VB.*")) return null;
    // Looks at the word after the next node; a mayBe match there skips the check, as the existing
    // example shows.
    if (mayBe.matches(next.nextNode())) return null; // "would be restricted" -> "not be restricted"

    // A token with no POS readings is unknown and cannot be judged.
    if (next.posReadings().isEmpty()) return null; // unknown

    if (next == predicate) {
      if (afterAposOrQuote.matches(next)) return null; // '... 'll saved'

      // A non-verb predicate is only checked in the 'do' plus adjective case that isNonBeCopula
      // recognizes.
      if (!next.hasPos("VB.*") && !isNonBeCopula(aux, next)) return null; // no dependents fixed by FP fix below
    }

    var kind = classify(aux, next);
    if (kind == null) return null;

    // do + go
    if (kind == AuxKind.NeedsBase &&
        (!next.tagIndependently().hasPos("VB") || next.hasPos("MD") && next != predicate)) {

      if (isNonBeCopula(aux, next)) {
        return match.withMessage("Did you mean the verb 'be'?")
          .withCorrectors(finiteAuxToBe(aux));
      }

      // The message quotes the auxiliary together with a contracted negation, e.g. "don't".
      match = match.withMessage("'" + presentAux(aux) + "' requires a base verb form")
        .withReportedNode(next, ReportingKind.Hover);

      // replace auxiliary with the main verb and also replace the main verb with something more 'suitable'
      if (aux.hasLemma("do") && next != aux.nextNode() && baseFormVerb.matches(next)) {
        // Only when something stands between 'do' and the next verb, which could itself be a base
        // verb or modal.
        match = replaceDoWithNext(match, aux, next);
      }

      return match.withCorrectors(baseFormCorrectors(aux, next));
    }

    if (kind == AuxKind.Be) {
      // be + do
      if (isBeDo(aux, next) && !beDoAntiPatterns.matches(aux)) {

        // Removing 'be' is offered only with a known subject and a base-form predicate; an '-ing'
        // form of 'do' is skipped for non-progressive predicates.
        return match
          .withCorrector(subject == null || !predicate.hasPos("VB") ? null : removeBe(aux, next))
          .withCorrectors(NonProgressive.noSuggestions.matches(predicate) ? List.of() : auxCorrectors(aux, next, "VBG"))
          .withMessage("Auxiliary 'do' should not be placed after auxiliary 'be'");
      }

      // non-progressive verb in '-ing' form
      if (next == predicate && prohibit.matches(next)) {
        // Uses the first lemma reading in the message, e.g. "'know' is usually not used in '-ing'
        // form".
        return match.withCorrector(removeBe(aux, next)).withMessage("'" + next.lemmaReadings().get(0) + "' is usually not used in '-ing' form");
      }

      // 'be' before a modal, as in "is can", is reported as an extra word unless
      // beModalAntipatterns matches with 'be' marked as Be.
      if (next != predicate && next.hasPos("MD") && beModalAntipatterns.match(
        next, match.withMarkedNode("Be", aux)) == null) {
        return match.withMessage("Excessive " + aux.quotedPresentableText() + "?")
          .withCorrector(replaceNodes(aux, negation.matches(aux.nextNode()) ? aux.nextNode() : aux, ""));
      }

      // VBG forms, adjective-like verbs and VBN after an ambiguous 's are accepted; beAntipatterns
      // gets 'be' marked as Aux.
      if (!next.hasPos("VBG") && !verbsMissingAdjPosTags.matches(next) &&
          !(next.hasPos("VBN") && isHasAmbiguity.matches(aux)) &&
          beAntipatterns.match(next, match.withMarkedNode("Aux", aux)) == null) {

        var correctors = beCorrectors(aux, next);
        match = match.withCorrectors(correctors);
        // When 'be' is an apostrophe contraction attached to the previous word and the predicate's
        // reported ranges already cover it, the report is widened to each corrector's change range
        // and the previous word, so the whole written word is highlighted.
        if (startsWithApostrophe.noSpaceBefore().matches(aux) &&
            match.withAnchor(predicate).reportedRanges().stream().anyMatch(r -> r.containsInclusive(aux.startOffset()))) {
          for (var corrector : correctors) {
            match = match.withReportedRange(corrector.calcChangeRange(), aux.tree());
          }
          match = match.withReportedNode(aux.prevNode());
        }
        return match.withMessage("'" + presentAux(aux) + "' requires a participle")
          .withReportedNode(next, ReportingKind.Hover);
      }
    }

    // A 'have' auxiliary with a next node that is not VBN.
    if (kind == AuxKind.Have && !next.hasPos("VBN")) {
      // "have have an idea": the auxiliary directly before a main-verb 'have' can be removed.
      if (next == aux.nextNode() && mainHaveVerb.matches(next)) {
        match = match.withCorrector(removeNode(aux));
      }
      return match.withMessage(HAVE_MESSAGE)
        .withCorrectors(auxCorrectors(aux, next, "VBN"))
        .withReportedNode(next, ReportingKind.Hover);
    }
    return null;
  }

  /**
   * True when a 'be' auxiliary is followed by an auxiliary 'do'; 'do' as the predicate does not
   * count.
   */
  private boolean isBeDo(Node aux, Node next) {
    return next.hasLemma("do") && next != predicate && aux.hasLemma("be");
  }

  private static NodePattern haveComp() {
    return N.pos("VBG?").noPos("VBN").directlyAfterHead()
      .withHead(
        "ccomp|xcomp",
        N.lemma("have").pos("VB[ZDP]?")
          .withHeadRelation("root|ccomp").noDependents("obj")
      )
      .andNot(misparsedCompound)
      .andNot(unlikelyToBeVerb)
      .and((node, match) -> {
        // directlyAfterHead guarantees the token just before the verb is its 'have' head.
        var have = node.neighbor(-1);
        var sequence = new AuxMainVerbForm(List.of(have), node);
        return match.withCorrectors(
          sequence.auxCorrectors(have, node, "VBN")
        );
      })
      .andOptionally(N.pos("VB").correct(insertBefore("to ")))
      .message(HAVE_MESSAGE);
  }

  /**
   * Puts the word after 'do' in place of 'do' and removes the original, so "do can go" becomes
   * "can go"; a past-tense 'do' with 'can' gives "could".
   */
  private static NodeMatch replaceDoWithNext(NodeMatch match, Node aux, Node next) {
    match = match.withReportedNodes(aux, next);
    String replacement = aux.hasPos("VBD") && next.hasLemma("can") ? "could" : next.lowForm();
    if (beforeContractedNot.matches(aux)) {
      match = match.withReportedNode(aux.nextNode());
      if ("can".equals(replacement)) {
        // "don't can go": 'do' and the negation become one "can’t" and the later 'can' is removed.
        return match.withCorrector(replaceNodes(aux, aux.neighbor(1), "can’t").join(removeNode(next)));
      }
    }
    return match.withCorrector(replace(aux, replacement).join(removeNode(next)));
  }

  /**
   * True when 'do' attaches to a non-verb adjective head, as in "they don't sure".
   */
  private static boolean isNonBeCopula(Node aux, Node next) {
    return next == aux.head() && !next.hasPos("VB.*") &&
           next.hasPos("JJ.*") && aux.hasLemma("do");
  }

  /**
   * Appends the contracted negation, so "do" followed by "n't" is shown as "don't".
   */
  private static String presentAux(Node aux) {
    return aux.lowForm() + (beforeContractedNot.matches(aux) ? aux.nextNode().lowForm() : "");
  }

  /**
   * Returns suggestions for a next node that should be base form: special cases return early,
   * otherwise inflection to VB combined with corrections for a later auxiliary, be/have insertion
   * before a participle, and removal of a superfluous middle auxiliary.
   */
  private List<NodeCorrector> baseFormCorrectors(Node aux, Node next) {
    // "will becoming" is split into "be coming" instead of being inflected to "become".
    if (next.lowForm().equals("becoming")) {
      return List.of(replace(next, "be coming"));
    }

    var afterAux = aux.nextNode();
    // A be-look-alike right after the auxiliary is replaced by "be".
    if (beTypo.matches(afterAux)) {
      return List.of(replace(afterAux, "be"));
    }

    if (next != afterAux && beTypo.matches(next)) {
      return List.of(replace(next, "be"));
    }

    // When next is itself an auxiliary, its own problems with what follows are computed
    // recursively so both corrections can be joined into one suggestion.
    List<NodeCorrector> nextCorrectors = next == predicate ? List.of() : nextAuxCorrectors(next);

    List<NodeCorrector> result = new ArrayList<>();
    if (!skipBaseFormSuggestion.matches(next)) {
      // Only next's corrections starting at or after next's end are kept, so they do not overlap
      // the inflection of next.
      result.addAll(joinWithNextFixes(inflect(next, "VB.*", "VB"), filterAfter(nextCorrectors, next.endOffset())));
    }
    // For a predicate directly governed, 'do' may become a form of 'be', and other auxiliaries get
    // 'be' or 'have' inserted before a VBN/VBG; 'please' is left alone.
    if (predicate == next && !next.hasLemma("please")) {
      if (aux.hasLemma("do")) {
        if (!NonProgressive.noSuggestions.matches(next) || next.hasPos("VBN")) {
          result.addAll(finiteAuxToBe(aux));
        }
      } else if (next.hasPos("VB[NG]")) {
        result.addAll(insertBeOrHave(aux, next));
      }
    }

    // If the word after next is a base verb, next is superfluous ("will can go" becomes "will
    // go").
    if (next != predicate && N.spaceAfter().matches(next)) {
      Node overNext = next(next);
      if (baseFormVerb.matches(overNext)) {
        result.add(removeNode(next));
        // With a subject before a base-form auxiliary and no negation after it, removing the
        // auxiliary instead is also offered, joined with next's corrections from next's start
        // onward.
        if (subject != null && // 'could' in 'That could have been fun'
            aux.isAfter(subject) && baseFormVerb.matches(aux) &&
            !negation.matches(afterAux)) { // 'will not be become dangerous' -> next 'be' is aux
          result.addAll(joinWithNextFixes(removeNode(aux), filterAfter(nextCorrectors, next.startOffset())));
        }
      }
    }
    return result;
  }

  /**
   * Keeps correctors whose change starts at or after offset; an empty input gives an empty list.
   */
  private static List<NodeCorrector> filterAfter(List<NodeCorrector> correctors, int offset) {
    return correctors.stream().filter(c -> c.calcChangeRange().start() >= offset).toList();
  }

  /**
   * With two corrections for the next auxiliary this returns two joined suggestions; with none it
   * returns the corrector alone.
   */
  private static List<NodeCorrector> joinWithNextFixes(NodeCorrector corrector, List<NodeCorrector> fixesForNext) {
    // combine the fix with each fix for the next node (aux)
    return fixesForNext.isEmpty() ?
           List.of(corrector) :
           fixesForNext.stream().map(corrector::join).toList();
  }

  /**
   * Each recursive call starts from a node further along the chain, so recursion ends at the
   * predicate; with no problem it returns an empty list.
   */
  private List<NodeCorrector> nextAuxCorrectors(Node next) {
    NodeMatch m = checkAux(next, NodeMatch.EMPTY);
    if (m == null) {
      return List.of();
    }

    return m.correctors();
  }

  /**
   * Inserts "have" for a non-VBG verb with an object or after may/might ("may finished it" becomes
   * "may have finished it"), otherwise "be"; "can have" is never suggested.
   */
  private static List<NodeCorrector> insertBeOrHave(Node aux, Node next) {
    var toInsert = !next.hasPos("VBG") && (next.hasDependent("obj") || aux.hasForm("may|might")) ? "have" : "be";
    if ("have".equals(toInsert) && aux.hasLemma("can")) return List.of();

    // A non-VBG form with no 'never', subject or expletive in between gets the word after the
    // auxiliary, or after its negation; otherwise it goes directly before next, as in "will going"
    // becoming "will be going".
    if (!next.hasPos("VBG") && !aux.nextUntil(next).anyMatch(n -> n.hasForm("never") || n.hasHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))) {
      return List.of(insertAfter(negation.matches(aux.nextNode()) ? aux.nextNode() : aux, " " + toInsert));
    } else {
      return List.of(insertBefore(next, toInsert + " "));
    }
  }

  /**
   * Replaces a finite 'do' with the form of 'be' that fits the subject's number and the tense of
   * 'do'; with no subject or unsuitable predicate it returns an empty list.
   */
  private List<NodeCorrector> finiteAuxToBe(Node aux) {
    if (subject != null && aux.hasPos("VB[ZDP]") && suggestBeAux.matches(predicate)) {
      var be = VerbInflectionNumber.from(predicate, subject).sameTense(aux).inflectBe();
      // "am" cannot take a contracted 'n't', so 'do' and the negation are replaced together by "am
      // not".
      if (beforeContractedNot.matches(aux) && "am".equals(be)) { // "I don't be liked" -> "I am not liked"
        return List.of(replaceNodes(aux, aux.neighbor(1), "am not"));
      }
      return List.of(replace(aux, be));
    }
    return List.of();
  }

  /**
   * Verbs and constructions that are not used in the passive, so beCorrectors does not suggest a
   * VBN for them; suggestRemovingBe uses them for singular subjects.
   */
  static final NodePattern nonPassive = NodePattern.or(
    N.lemma("go|seem|keep|try|occur|happen|arise|exist|result|belong|differ"),
    N.lemma("lack|suffer"),
    N.lemma("disappear|work"),
    N.lemma("consist").withDependent("obl", N.withDependent("case", N.form("of"))),
    N.lemma("depend").noDependents("obl", N.form("(up)?on").noDependents()),
    N.lemma("agree").noDependents("nsubj.*", N.form("it")),
    N.lemma("know").noDependents("nsubj.*", N.form("it")).noDependents("obl").noDependents("xcomp|advcl", withToMark),
    N.lemma("forget|tend").withDependent("advcl|xcomp", withToMark)
  );

  /**
   * Predicates for which dropping 'be' or inserting "to" after it is not suggested.
   */
  private static final NodePattern avoidActive = NodePattern.or(
    goingTo, N.lemma("know|seem").noDependents("ccomp|obj|expl"), surpriseThat,
    Semantics.useSupposeTo, Semantics.rareIntransitiveMeaning, NonProgressive.useFor, lacksObligatoryArguments
  );
  /**
   * Predicates for which finiteAuxToBe offers 'be': gerunds or adjectives not coordinated with
   * other kinds, and transitive VBN forms.
   */
  private static final NodePattern suggestBeAux = NodePattern.or(
    N.pos("VBG|JJ.*").noDependents("conj", N.noPos("VBG|JJ.*")), // avoid suggesting 'be freezing' in '35 and freezing'
    N.pos("VBN").and(definitelyTransitive)
  );
  /**
   * A head with noun-like dependents and no object, which may be a noun wrongly written as a verb,
   * so verbsToNouns is tried.
   */
  private static final NodePattern suggestNounCopulaHeads = N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case").noDependents("obj");
  /**
   * When adjective or noun replacements were found and this matches, beCorrectors returns only
   * those.
   */
  private static final NodePattern onlyCopulaSuggestions = NodePattern.or(
    unlikelyToBeVerb,
    N.withDependent("obl", N.withDependent("case", N.form("than"))),
    N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case")
  );
  /**
   * Lemma-to-adjectives map loaded once from the word list resource.
   */
  private static final Map<String, List<String>> verbsToAdjectives = WordSet.multiValueMap(WordSet.loadLines("en/words/verbs_to_adjectives.txt"));

  /**
   * Collects suggestions for 'be' followed by a non-participle, in display order; adjective and
   * noun replacements come first and can be the only ones.
   */
  private List<NodeCorrector> beCorrectors(Node be, Node next) {
    List<NodeCorrector> result = new ArrayList<>();
    // Word replacements apply only when 'be' is the first auxiliary directly governing the
    // predicate.
    if (next == predicate && be == auxVerbs.get(0)) {
      if (wendWentTypo.matches(next)) {
        result.add(
          replace(next, "went")
            .join(removeNode(be))
        );
      }

      result.addAll(replaceByMap(next, verbsToAdjectives));

      if (suggestNounCopulaHeads.matches(next)) {
        result.addAll(replaceByMap(next, verbsToNouns));
      }

      if (!result.isEmpty() && onlyCopulaSuggestions.matches(next)) {
        return result;
      }
    }

    if (next.hasPos("VB")) {
      // "he's go" may mean "he'd go", so 's becomes the same apostrophe character followed by "d".
      if (be.hasForm("['’`‘]s")) {
        result.add(replace(be, be.form().charAt(0) + "d"));
      }
      if (next == predicate && next == be.nextNode()) {
        if (toCopulaSubject.matches(subject) && !avoidActive.matches(predicate)) {
          result.add(insertAfter(be, " to"));
        }
      }
    }

    // False when next is the first half of a contraction with 'not'; such a token is then neither
    // removed nor inflected.
    boolean mayChangeNext = !beforeContractedNot.matches(next);

    // xcomp may be null here; the unlikelyToBeAdj check then works on whatever findSingleDependent
    // returns.
    boolean suggestVbn = suggestVbn(next, be) && !nonPassive.matches(next) && !Semantics.unlikelyToBeAdj.matches(next.findSingleDependent("xcomp"));
    if (suggestVbn && mayChangeNext) {
      result.add(inflect(next, "VB.*", "VBN"));
    }

    if (next != predicate || !suggestOnlyPassive.matches(predicate)) { // while 'be' also not to be e.g. "be sure"

      if (!NonProgressive.noSuggestions.matches(next)) {
        // A second 'be' in the chain may be removed outright, or the first one when a word
        // separates two bare 'be' forms.
        if (next.hasLemma("be") && next != predicate) { // "be not be understood"
          if (be.hasForm("being") && !predicate.hasDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl")) { // "Being represent a fundamental approach" - noun parsed as VBG
            return List.of();
          }
          if (be.hasForm("be") && next.hasForm("be") && be.nextNode() != next) { // man be not not
            result.add(removeNode(be));
          }

          if (mayChangeNext) { // 'was' in "that's why it was..."
            result.add(removeNode(next));
          }
        }

        if (mayChangeNext) {
          result.add(inflect(next, "VB.*", "VBG"));
        }
      }

      // removeBe may return null, which is not added.
      if (suggestRemovingBe(be, next) && !avoidActive.matches(next)) {
        var toFinite = removeBe(be, next);
        if (toFinite != null) {
          result.add(toFinite);
        }
      }
    }

    // 'be' before a past participle may be a mistyped 'have': 'm or 're becomes the same
    // apostrophe character plus "ve", am/are becomes have, is becomes has, was/were becomes had.
    if (next.hasPos("VBN")) {
      if (be.hasForm("['’`‘](m|re)")) {
        result.add(replace(be, be.form().charAt(0) + "ve"));
      } else if (be.hasForm("am|are")) {
        result.add(replace(be, "have"));
      } else if (be.hasForm("is")) {
        result.add(replace(be, "has"));
      } else if (be.hasForm("was|were")) {
        result.add(replace(be, "had"));
      }
    }

    if (suggestVbn && (next == predicate)) {
      var nextLemmas = new HashSet<>(next.lemmaReadings());
      // Adds at most one similar VBN word whose lemmas differ from all of next's lemma readings,
      // for a misspelled participle.
      result.add(replace(next, next.similarWordsOfPos("VBN")
        .filter(s -> next.tree().treeSupport().tagToken(s).lemmaReadings()
          .stream().noneMatch(nextLemmas::contains)).limit(1).toList()));
    }
    return result;
  }

  /**
   * One corrector per lemma reading found in the map; used with both the adjective and the noun
   * map despite the parameter name.
   */
  private static List<NodeCorrector> replaceByMap(Node next, Map<String, List<String>> verbsToAdjectives) {
    return StreamEx.of(next.lemmaReadings()).map(verbsToAdjectives::get).nonNull()
      .map(suggestions -> replace(next, suggestions))
      .toList();
  }

  /**
   * Returns a corrector that drops 'be' and makes the next verb finite, or null when no safe form
   * is found.
   */
  private @Nullable NodeCorrector removeBe(Node be, Node next) {
    // 'be' before the subject is question order; only a duplicated form such as "is ... is" is
    // handled, by removing next.
    if (subject != null && be.isBefore(subject)) {
      return next.lowForm().equals(be.lowForm()) ? replace(next, "") : null;
    }

    // "to be go" becomes "to go" by removing 'be'.
    if (isToBeVB(be, next)) {
      return replace(be, "");
    }

    // Next becomes VBN after a VBN 'be', VB when it is not VB/VBP, otherwise it is left unchanged.
    NodeCorrector inflectNext = be.hasPos("VBN") ? inflect(next, "VB.*", "VBN") :
                                !next.hasPos("VBP?") ? inflect(next, "VB.*", "VB") :
                                null;
    // Without a likely number for the subject and predicate no finite form can be built, so null
    // is returned.
    var number = VerbInflectionNumber.fromLikely(predicate, subject);
    if (number == null) {
      return null;
    }

    var inflector = number.sameTense(be);

    var negated = negation.matches(be.nextNode());
    if (be == auxVerbs.get(0)) {
      if (negated && next.hasLemma("be")) return null; // 'is not being a good person' -> 'are not'. or not 'are'
      // With a negation, 'be' becomes a form of 'do' and a leading space is added when 'be' was a
      // contraction; without it, 'be' is removed and next is inflected to agree ("he is go"
      // becomes "he goes").
      return negated ? replace(be, (startsWithApostrophe.matches(be) ? " " : "") + inflector.inflectDo()).join(inflectNext) // 'whatever's not' -> 'do not'
        : replace(be, "").join(inflector.inflectFinite(next));
    }
    // For a later 'be' the first auxiliary already carries tense, so only next is re-inflected.
    return negated ? inflectNext : replace(be, "").join(inflectNext);
  }

  /**
   * Without a subject only the "to be" plus base-verb case qualifies; otherwise a base-demanding
   * first auxiliary, a possibly finite word after the first 'be', or a non-passive predicate with
   * a singular subject qualifies.
   */
  private boolean suggestRemovingBe(Node be, Node next) {
    if (subject == null) {
      return isToBeVB(be, next);
    }
    var firstAux = auxVerbs.get(0);
    return baseAux.matches(firstAux) && next.hasPos("VB") ||
           be == firstAux && possiblyFinite.matches(next) ||
           be == firstAux && nonPassive.matches(predicate) && subjectNumber(subject, predicate) == Number.singular;
  }

  /**
   * True for "to be" followed by a base verb, unless copHeadTypo matches next.
   */
  private static boolean isToBeVB(Node be, Node next) {
    return be.prevNode() != null && "to".equals(be.prevNode().lowForm()) && next.hasPos("VB") &&
           !WordConfusion.copHeadTypo.matches(next); // 'area to exist'
  }

  /**
   * After 'be' a VBN is suggested for a predicate with no object, for a following 'be' only after
   * an ambiguous 's, never for a possibly finite word, and otherwise only when the predicate is
   * VBN.
   */
  private boolean suggestVbn(Node next, Node be) {
    if (next == predicate) {
      return !predicate.hasDependent("i?obj"); // 'disposed of' -> ...
    }

    if (next.hasLemma("be")) {
      return isHasAmbiguity.matches(be);
    }

    if (possiblyFinite.matches(next)) return false;

    return predicate.hasPos("VBN");
  }

  /**
   * Suggests putting next into the basePosReplacement form ("VBN" after 'have', "VBG" for be+do);
   * used by checkAux and by haveComp.
   */
  List<NodeCorrector> auxCorrectors(Node aux, Node next, String basePosReplacement) {
    // When next is the first half of a contraction with 'not', the auxiliary is removed, next is
    // replaced by its decontracted forms, and the predicate is inflected.
    if (beforeContractedNot.matches(next)) { // replace 'don't called' with 'not called'
      // todo what if there's another aux besides
      List<String> fullAux = ToggleContraction.decontractVerb(aux);
      NodeCorrector removeAux = replace(aux, "");
      List<NodeCorrector> result = new ArrayList<>();
      // Combining the base-form suggestions with be-removal would give conflicting edits for be+do
      // with a base-form predicate.
      if (!isBeDo(aux, next) || !predicate.hasPos("VB")) { // otherwise basecorrectors are incompatible with removeBe's corrector
        result.addAll(StreamEx.of(baseFormCorrectors(next, predicate)).map(removeAux::join).toList());
      }
      result.add(removeAux
                   .join(replace(next, fullAux))
                   .join(inflect(predicate, "VB.*", basePosReplacement)));
      return result;
    } else {
      List<NodeCorrector> result = new ArrayList<>();
      // If a negation follows next, next is not inflected.
      if (!negation.matches(next.nextNode())) {
        if (beenTypo.matches(next)) {
          result.add(replace(next, "been"));
        }
        result.add(inflect(next, "VB.*", basePosReplacement));
      }
      // A base, VBZ or VBG predicate, but not VBD or VBP, also gets "been" plus an '-ing' form, so
      // "has walk" can become "has been walking".
      if (next == predicate && next.hasPos("VB[ZPG]?") && !next.hasPos("VB[DP]")) {
        result.add(insertBefore(next, "been ").join(inflect(next, "VB.*", "VBG")));
      }
      if (suggestHaveTo.matches(next)) {
        result.add(insertBefore(next, "to "));
      }
      return result;
    }
  }

  /**
   * 's directly after an uppercase token, as in "CD's", may be a plural ending.
   */
  private final static NodePattern possiblePlural = isHasAmbiguity.directlyAfter(upperCase);

  /**
   * Subjects such as "all that matters" or "all is well" that allow a bare base verb after them.
   */
  private static final NodePattern withImperativeAllowingSubject = N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.or(
    N.form("all|what|(any|every)?thing").withDependent("acl:relcl"), // "All that matters"
    N.pos("NNP?").withDependent("det", N.form("all")) // "All is well"
  ));

  /**
   * A 'be' before its head marked Cop in inverted or clausal orders, such as "what is it like" or
   * "how you are", where the following word is not its participle.
   */
  private static final NodePattern clausalCopula =
    N.beforeHead().withHeadRelation("cop|aux").lemma("be").markAs("Cop").andOr(
      N.directlyBefore(N.form("do").directlyBefore(negation))
        .withHead(N.withDependent("nsubj(:outer)?", N.before("Cop").pos("NN.*"))), // "What is it like" -> "Like what is it"; "why are they not"
      N.withHead(
        NodePattern.or(
          N.withDependent("nsubj:outer", N.before("Cop")).withDependent("nsubj", N.after("Cop")), // either "it is my feeling", or "What is your feeling"
          N.withDependent("mark", N.after("Cop")) // "evaluate how you are"
        )
      )
    ).trace("clausalCopula");

  /**
   * Could be a VBN, excluding come/become and a transitive "overcome".
   */
  private static final NodePattern couldBePassiveParticiple =
    N.potentialPos("VBN").noForm("come|become")
      .andNot(N.form("overcome").withDependent("obj"));

  /**
   * A token that could be a noun, adjective or adverb and may really be a copula complement.
   */
  private static final NodePattern possibleCopulaHead =
    N.potentialPos("NN.*|JJ.*|RB.*").andNot(unlikelyToBeNoun)
    .andNot(PassiveToActive.hasPassiveLikeArguments.form("cause"))
    .noDependents("advmod", N.form("recently|completely|yet")); // "too completely" means something

  /**
   * Matched on the node after 'be', with 'be' marked as Aux; any match stops the participle
   * report.
   */
  private final static NodePattern beAntipatterns = NodePattern.or(
    withImperativeAllowingSubject, // "Let that be a lesson"
    N.lemma("be").withHead("cop", withImperativeAllowingSubject),
    EnglishTreePatterns.itsConfusion,
    EnglishTreePatterns.imperativePossible,
    EnglishTreePatterns.vbAposS,

    // the parser thinks that any postpositional adjective after a VBN must be a copula: "What'll
    // happen will be lost forever."
    couldBePassiveParticiple.withDependent("cop|aux|aux:pass"),

    // "overall that can be purchased" after "FREE UPGRADES overall"
    // "part that was never sung" after "Of all the songs..."
    possibleCopulaHead.noDependents("advmod", negation.before("Aux")),
    markedNodeMatches("Aux", or(WordSeparation.mayBe, clausalCopula, WordConfusion.wereWeTypo))
  );

  /**
   * Matched on a modal after 'be', with 'be' marked as Be; any match lets "be" plus modal stand.
   */
  private final static NodePattern beModalAntipatterns = NodePattern.or(
    N.directlyBefore(HYPHEN_NODE),
    N.withHeadRelation("cop|aux|aux:pass").and(markedNodeMatches("Be", N.directlyBefore(N.withHeadRelation("det")))),
    markedNodeMatches("Be", NodePattern.or(
      N.directlyBefore(N.pos("JJ.*").withHeadRelation("amod")), // "might not be so comfortable" ("might be so")
      clausalCopula
    ))
  );

  /**
   * A noun-like gerund directly before a noun that directly follows its head, as the existing
   * example shows.
   */
  private final static NodePattern misparsedCompound = WordSeparation.nounLikeGerund
    .directlyBefore(N.pos("NN.*").directlyAfterHead()); // "The rolling has" in "Stone, moss, grit, ivy and The rolling has left its mark"

  /**
   * Matched on the 'be' auxiliary; any match suppresses the be+do report.
   */
  private final static NodePattern beDoAntiPatterns = NodePattern.or(
    mayBe,
    N.withHead("cop|aux|aux:pass", N.withDependent(".*", Questions.whWord)),
    clausalCopula
  );

  /**
   * Matched on the node after 'have', with 'have' marked as Aux; any match makes classify return
   * null, so no past participle is demanded.
   */
  private final static NodePattern haveAntipatterns = NodePattern.or(
    N.withHead("cop|aux|aux:pass", N.withDependent("aux", N.form("have|has|had")).noDependents("cop|aux|aux:pass", N.before("Aux"))
      .withHeadRelation("acl:relcl").withDependent("nsubj").noDependents("i?obj")), // remains as in 'both have been awarded'
    N.withHead("acl:relcl", ROOT.andNot(clause)), // when have is the headline
    N.potentialPos("JJ").noDependents("obj").directlyAfter("Aux"),
    N.pos("VBP?").directlyAfter(N.pos("NN.*")),
    N.potentialPos("JJR").withDependent("obj"), // 'more fast'
    N.form("ringed"), // 'have ringed glasses'
    misparsedCompound,
    verbsMissingNounPosTags.noForm("do").noDependents("obj"), // 'have design...'
    N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.form("that|who|which")), // 'have that life'
    N.withDependent("advmod", N.form("better")), // 'have better understanding'
    N.potentialPos("NN.*").directlyBefore(N.pos("CD")), // 'have boughten 3 products'
    N.markAs("Next").withDependent("discourse", N.between("Aux", "Next")), // 'have and run'
    N.withHead("cop|aux|aux:pass", withImperativeAllowingSubject), // "There'll have you know that..."
    N.inFormSequence(0, "double", "the")
  );

  /**
   * The last auxiliary before the predicate is an apostrophe contraction.
   */
  private static final NodePattern withLastAuxContracted =
    N.withDependent("aux", startsWithApostrophe.markAs("Contracted")).noDependents("aux", N.after("Contracted")); // "I make like you've"

  /**
   * Constructions where the verb after the auxiliary may stand for an omitted verb or be
   * misattached, such as 'so' or 'than' comparisons or subjectless conjuncts.
   */
  private static final NodePattern possibleVerbEllipsis =
    NodePattern.or(
      N.withDependent(".*", N.form("so|neither|than")),
      N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").withHeadRelation("conj"),
      N.withHeadRelation("advcl").andOr(
        N.withDependent("mark", N.form("than")),
        N.lemma("do")),
      N.withDependent("aux").potentialPos("NNS").withHead(N.withHeadRelation("obl").withPrevSibling(N.withHeadRelation("obj"))),
      N.pos("VB[GN]").afterHead().andOr(
        N.withDependent("mark", N.form("as")),
        N.withHeadRelation("acl:relcl"),
        N.withHeadRelation("advcl").withPrevSibling(N.pos("NN.*")))
        .andNot(withLastAuxContracted)
        .andNot(N.pos("VBD")
                  .withDependent("aux", N.form("do"))
                  .noDependents("mark", N.form("as")))
    );

  /**
   * Checked on the predicate in classify; any match means a base-demanding auxiliary is not
   * checked at all.
   */
  private final static NodePattern baseAntipatterns = NodePattern.or(
    possibleVerbEllipsis,

    N.withDependent("aux", NodePattern.or(
      wontWant,
      N.inFormSequence(0, "must", "needs").withNeighbor(2, N.pos("VB"))
    )),

    // "The boy who went is sad"
    N.directlyAfter(N.pos("DT").withHeadRelation("nsubj"))
      .withDependent("ccomp")
  );

}
