/*
 * Finds English clauses whose predicate has no finite verb and suggests a fix. The field patterns
 * describe node shapes, and pattern() joins five detectors into one rule: wrongPredicate,
 * rootSubject, faultyCoordination, missingVerbInQuestions and an imperative-typo pattern.
 * wrongPredicate and the acl branch of rootSubject pass their matches to fixMissingVerb.
 * fixMissingVerb tries repairs in a fixed order: the preposition case, verb-form fixes,
 * noun-to-verb suggestions, speller suggestions, and finally inserting be/have after the node
 * chosen by findAuxAnchor. Steps pass nodes to each other through marks such as "Subj",
 * "Predicate", "MainVerb", "CC" and "Anchor", and a custom step that returns null produces no
 * report.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MissingVerb {
  private static final String MISSING_VERB_MSG = "Missing verb?";
  private static final String INCORRECT_VERB_FORM_MSG = "Incorrect verb form?";
  private static final String NOUN_VERB_CONFUSION_MSG = "A noun possibly confused with a verb";

  private static final NodePattern born = NodePattern.N.form("born");
  /**
   * Matches a node with a "det" or "advmod" dependent "no" placed before it, as in "they no
   * longer", and is reused by noInsertVerb.
   */
  private static final NodePattern withNoBeforeHead = NodePattern.N.withDependent("det|advmod", NodePattern.N.form("no").beforeHead());
  /**
   * Matches an inanimate noun (or "much"/"little") with a human-like subject, as in "we much
   * work", where "have" fits better than a copula. Among "case" dependents, only those that
   * themselves have dependents are allowed.
   */
  private static final NodePattern insertHave =
    NodePattern.or(NodePattern.N.onlyPos("NNS?"), NodePattern.N.form("much|little")).noDependents("case", NodePattern.N.noDependents())
      .and(Semantics.Animacy.inanimate.pattern).withDependent("nsubj", Semantics.Animacy.humanLike.pattern);
  /**
   * A singular noun after "we"/"they", or a plural noun after a singular-only pronoun; inserting
   * "is/are" there would not give a sentence, so fixMissingVerb turns insertion off for these.
   */
  private static final NodePattern numberMismatch = NodePattern.or(
    NodePattern.N.pos("NN").noPos("JJ").withDependent("nsubj", NodePattern.N.form("we|they")),
    NodePattern.N.pos("NNS").withDependent("nsubj", AgreementSet.onlySgPronoun));
  /**
   * Predicates after which no verb is inserted when they directly follow the subject phrase:
   * plural nouns and VBZ tokens, some VBG shapes (a root right before a noun, a "no" subject, "no
   * more"), and nouns that already take an object or passive subject.
   */
  private static final NodePattern noInsertVerb = NodePattern.or(NodePattern.N.pos("NNS|VBZ"),
    NodePattern.N.pos("VBG").noHeadRelation("ccomp").andOr(
      NodePattern.ROOT.directlyBefore(NodePattern.N.onlyPos("NN.*")),
      NodePattern.N.withDependent("nsubj.*|expl", withNoBeforeHead),
      NodePattern.N.withDependent("advmod", withNoBeforeHead.form("more"))),
    NodePattern.N.pos("NNP?S?").withDependent("obj|nsubj:pass"));
  /**
   * An object, a bare noun-phrase modifier right after the head, or a relative clause without a
   * marker. A past participle in any of these contexts is reported as a wrong verb form, not a
   * missing verb.
   */
  private static final NodePattern nonPassiveContext = NodePattern.or(
    NodePattern.N.withDependent("obj"), NodePattern.N.withDependent("obl:npmod", NodePattern.N.directlyAfterHead()),
    NodePattern.N.withHeadRelation("acl:relcl").noDependents("mark"));
  /**
   * A candidate predicate that is tagged noun, adjective, adverb, gerund, participle or
   * interjection and also looks non-verbal. That means one of three things: a comparative-modified
   * participle with passive-like arguments, no possible finite-verb reading and no pre-head
   * dependents other than untagged tokens or percent/currency signs, or a determiner or
   * possessive. The andNot chain removes known false alarms, such as gerund roots, quoted words
   * and coordinated objects.
   */
  private static final NodePattern nonVerb = NodePattern.N.pos("NN.*|JJ.*|RB.*|VB[GN]|UH")
    .andOr(
      NodePattern.N.pos("VBN").withDependent("advmod", NodePattern.N.beforeHead().pos("JJ[RS]")).and(PassiveToActive.hasPassiveLikeArguments),
      NodePattern.N.noPotentialPos("VB[PZD]?|MD").noDependents(NodePattern.N.beforeHead().noPos().noForm("%|[$\u00a3\u20ac\u00a5\u20bd]")),
      NodePattern.N.withDependent("det|nmod:poss"))
    .andNot(CommonPatterns.skipConjUp(NodePattern.ROOT.pos("VBG").inLocalTree())).andNot(StyleRules.luv)
    .andNot(Questions.questionWithOmittedAux).andNot(CommonPatterns.quotedWord)
    .andNot(NodePattern.N.lemma("inline").withDependent("obj|nsubj:pass"))
    .andNot(NodePattern.N.form("more").withDependent("advcl|obl", NodePattern.N.potentialPos("VB.*")))
    .andNot(NodePattern.N.withDependent("case").withHead("conj", NodePattern.N.withDependent("obl")))
    .andNot(NodePattern.N.inLocalTree().withDependent("cc", NodePattern.N.markAs("Cc"))
      .withPrevSibling(NodePattern.N.withHeadRelation("obj").directlyBefore("Cc")));

  /**
   * Builds the main detector. It looks for a non-verbal or "to"-infinitive predicate with a noun,
   * pronoun or determiner subject before it, and with no copula or auxiliary. The only exception
   * is a copula "in"/"on", which is corrected to "is". The long exclusion chain rejects clause
   * types and parses where a missing verb is unlikely.
   */
  private static NodePattern wrongPredicate() {
    // "to"-infinitives count only inside a relative clause or without a wh-phrase subject.
    NodePattern infinitiveWithTo = NodePattern.N.pos("VB").withDependent("mark", NodePattern.N.form("to"))
      .andOr(NodePattern.N.withHeadRelation("acl:relcl"), NodePattern.N.noDependents("nsubj", Questions.whPhrase));
    // Detects a subject that is really part of a noun compound with the predicate. The subject is
    // either directly before its noun head, or the head has an "nmod" right after it. Such
    // subjects are excluded below.
    NodePattern misparsedCompound =
      NodePattern.or(NodePattern.N.pos("NN.*"), NodePattern.N.noPos())
      .withHead(NodePattern.N.potentialPos("NNS?").markAs("CompoundHead"))
      .andOr(NodePattern.N.directlyBeforeHead(), NodePattern.N.inLocalTree()
        .withDependent("nmod", NodePattern.N.directlyBefore("CompoundHead")))
      .withHead(NodePattern.or(NodePattern.N.potentialPos("NN"), NodePattern.N.noDependents("obj"),
        NodePattern.N.directlyBefore(NodePattern.N.pos("NNS?"))));
    return NodePattern.or(nonVerb, infinitiveWithTo)
      .withDependent("nsubj(:pass)?|expl",
        NodePattern.N.beforeHead().pos("NN.*|PRP|P?DT|WP")
          .andNot(misparsedCompound)
          .andNot(CommonPatterns.quotedWord).andNot(CommonPatterns.personMentionEnd)
          .andNot(CommonPatterns.capitalizedMiddle.withDependent("compound", CommonPatterns.capitalizedMiddle))
          .markAs("Subj"))
      .andOr(NodePattern.not(CommonPatterns.possiblySkipDown("mark", NodePattern.N.withDependent("cop|aux|aux:pass"))),
        NodePattern.N.withDependent("cop", NodePattern.N.form("in|on").correct(NodeCorrector.replace("is"))))
      .andOr(NodePattern.N.noHeadRelation("dep|xcomp|advcl|acl|parataxis|amod|appos"),
        NodePattern.N.inCloudTree().pos("VBG|NN.*")
          .withHeadRelation("advcl")
          .withDependent("mark|advmod", NodePattern.N.pos("CC").noPos("RP").before("Subj"))
          .andNot(NodePattern.N.withDependent("obj", NodePattern.N.withDependent("amod", NodePattern.N.pos("VBN")))),
        NodePattern.N.inCloudTree()
          .withHeadRelation("parataxis").andOr(NodePattern.N.pos("NN.*"), NodePattern.N.withDependent("det|nmod:poss")))
      .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.startsWithApostrophe.form(".s")))
      .andOr(NodePattern.not(NodePattern.N.withHeadRelation("advmod")), EnglishTreePatterns.withThatMark)
      .noForm("scrum").andNot(NodePattern.N.withHead("acl:relcl", NodePattern.N.pos("WP")))
      .andNot(NodePattern.N.pos("JJR").withDependent("det"))
      .andNot(CommonPatterns.possiblyConj(NodePattern.N.potentialPos("VBG")
        .andOr(CommonPatterns.beforeSkipping(NodePattern.N.pos("RB.*"), NodePattern.N.potentialPos("VBD")),
            NodePattern.N.withHeadRelation("csubj|acl"),
            NodePattern.N.withHead("ccomp", NodePattern.not(NodePattern.N.lemma("agree|appear|arrange|ask|attempt|beg|afford|care|chance|choose|claim|consent|dare|decide|demand|deserve|determine|elect|endeavor|expect|fail|" +
                                                      "guarantee|hesitate|hope|hurry|incline|manage|neglect|offer|plan|prepare|pretend|proceed|profess|promise|prove|refuse|request|resolve|seek|shudder|" +
                                                      "strive|struggle|swear|tend|threaten|venture|volunteer|wait|wish|yearn")))
          .andNot(EnglishTreePatterns.withThatMark))))
      .andNot(NodePattern.N.withHead("conj",
        NodePattern.or(NodePattern.N.withDependent("xcomp", NodePattern.N.withDependent("mark", NodePattern.N.form("to"))).pos("VB")
            .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?"),
          NodePattern.N.withHeadRelation("xcomp|acl.*|obj|advcl|conj|amod|appos"),
          NodePattern.not(NodePattern.N.pos("VBG"))
            .withDependent("cop|aux|aux:pass", NodePattern.N.lemma("be").pos("VB[DZP]?")))))
      .andNot(NodePattern.N.withHeadRelation("csubj").withDependent("mark"))
      .andNot(NodePattern.N.pos("JJ.*").withHead("conj", NodePattern.N.withDependent("xcomp", NodePattern.N.pos("JJ.*"))))
      .andNot(NodePattern.N.withDependent("mark", NodePattern.N.form("for")).withDependent("mark", NodePattern.N.form("to")))
      .andNot(CommonPatterns.capitalized.withDependent("nsubj", CommonPatterns.capitalized))
      .andNot(WordSeparation.phrasalVerbAsNoun)
      .noDependents("advmod", NodePattern.N.withDependent("cop"))
      .noDependents("parataxis", NodePattern.N.beforeHead().after("Subj"))
      .noDependents("compound", NodePattern.N.pos("VBZ").after("Subj"))
      .noDependents("discourse", NodePattern.N.pos("VB.*").beforeHead().after("Subj"))
      .andNot(NodePattern.N.withDependent("nsubj", NodePattern.or(NodePattern.N.inFormSequence(0, "what", "a"), WordConfusion.youYourTypo.directlyBeforeHead())))
      .and(fixMissingVerb()).trace("wrong predicate");
  }

  /**
   * Reverse index from noun lemma to candidate verbs. It is filled once at class load from
   * UnexpectedVerb.verbsToNouns, and one noun may collect several verbs.
   */
  static final Map<String, List<String>> nounsToVerbs = new HashMap<>();
  static {
    for (var entry : UnexpectedVerb.verbsToNouns.entrySet()) {
      for (String noun : entry.getValue()) {
        nounsToVerbs.computeIfAbsent(noun, __ -> new ArrayList<>()).add(entry.getKey());
      }
    }
    // put replaces any list the loop built for these keys, so each of these three nouns maps to
    // exactly one verb.
    nounsToVerbs.put("extension", List.of("extend"));
    nounsToVerbs.put("fin", List.of("find"));
    nounsToVerbs.put("posse", List.of("possess"));
  }

  /**
   * Returns verb forms for a predicate that may be a noun used in place of its verb, in insertion
   * order and without duplicates. Each lemma reading is looked up in nounsToVerbs.
   */
  private static List<String> suggestVerbsByNouns(Node predicate, Node subj) {
    Set<String> suggestions = new LinkedHashSet<>();
    for (String lemma : predicate.lemmaReadings()) {
      for (String verb : nounsToVerbs.getOrDefault(lemma, List.of())) {
        TreeSupport support = predicate.tree().treeSupport();
        // Skips verbs that the tagger does not read as base-form verbs, so no unknown word is
        // synthesized.
        if (!support.tagToken(verb).hasPos("VB")) continue;

        VerbInflectionNumber inflection = VerbInflectionNumber.from(predicate, subj);
        // A singular subject gets third-person forms (for "extend", its VBZ forms). Any other
        // inflection, including a null one, gets the bare verb.
        if (inflection == VerbInflectionNumber.singular) {
          suggestions.addAll(support.synthesize(verb, verb, "VB", "VBZ"));
        } else {
          suggestions.add(verb);
        }
        // A token ending in "t" may be a past-tense misspelling, so past forms are offered too.
        if (predicate.lowForm().endsWith("t")) {
          suggestions.addAll(support.synthesize(verb, verb, "VB", "VBD"));
        }
      }
    }
    return new ArrayList<>(suggestions);
  }

  /**
   * Handles a root noun or pronoun that has no subject, copula or conjunct. It matches when the
   * root has a gerund "acl" right after it that takes an xcomp, or an "amod"/"appos" after it that
   * calls for a copula. The gerund branch goes through fixMissingVerb, and the modifier branch
   * inserts a present "be" before the predicate phrase.
   */
  private static NodePattern rootSubject() {
    return NodePattern.ROOT.pos("PRP|NN.*")
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|cop|conj")
      .markAs("Subj")
      .andOr(NodePattern.N.inCloudTree().withDependent(
        "acl", NodePattern.N.pos("VBG").markAs("Predicate")
          .directlyAfterHead()
          .withDependent("xcomp")
          .andNot(ClausalComplements.requiringCompSubject.noDependents("i?obj").withDependent("xcomp", EnglishTreePatterns.withToMark))
          .and(fixMissingVerb())),
        NodePattern.N.withDependent(
          "amod|appos", NodePattern.N.markAs("Predicate")
            .afterHead()
            .andOr(
              NodePattern.N.withDependent("det").withHead(NodePattern.N.pos("PRP")), EnglishTreePatterns.negated, NodePattern.N.withDependent("ccomp"))
            .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
            .noDependents("punct", NodePattern.N.before("Predicate"))
            .and(insertCopulaBeforePredicate()))
          .noDependents(NodePattern.N.between("Subj", "Predicate").noHeadRelation("nmod"))
          .andNot(CommonPatterns.severalDependents("appos")))
      .andNot(CommonPatterns.insideQuotes)
      .trace("root subject");
  }

  /**
   * Builds the rule. Only the coordination and question branches get the message here; the other
   * branches set their own messages inside their correctors.
   */
  static Rule.PatternRule pattern() {
    // Imperatives: after "please", the first similar base-form verb replaces the non-verb. A
    // subjectless root whose sentence-initial copula is "bee" is corrected to "be".
    NodePattern imperative = nonVerb.andOr(
      EnglishTreePatterns.rootAfterPlease.and((node, match) ->
        node.similarWordsOfPos("VB").findFirst().map(s -> EnglishTreePatterns.typoReplacement(s).match(node, match)).orElse(null)),
      NodePattern.ROOT.and(EnglishTreePatterns.withoutSubject).withDependent("cop", CommonPatterns.firstWord.form("bee").and(EnglishTreePatterns.typoReplacement("be"))));
    return new Rule.PatternRule(
      "Grammar.MISSING_VERB",
      "Missing sentence verb",
      "Report sentences which seem to lack 'is/are' verb.",
      null,
      NodePattern.or(
        wrongPredicate(),
        rootSubject(),
        NodePattern.or(
          faultyCoordination(),
          missingVerbInQuestions()
        ).message(MISSING_VERB_MSG),
        imperative),
      new Example("<b>They more</b> visible.", MISSING_VERB_MSG, "They <b>are</b> more visible."));
  }

  /**
   * Handles a gerund joined by ", and"/", or" to a clause that has a subject but no copula or
   * passive auxiliary. The fix inserts a form of "be" before the gerund and deletes the
   * conjunction.
   */
  private static NodePattern faultyCoordination() {
    return NodePattern.N.pos("VBG")
      .withHead("conj", NodePattern.N
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.markAs("Subj"))
        .noDependents("cop|aux:pass")
        .withOptionalDependent("aux", EnglishTreePatterns.baseAux.markAs("BaseAux"))
        .markAs("MainVerb"))
      .withDependent("cc", NodePattern.N.form("and|or").beforeHead().directlyAfter(CommonPatterns.comma).noDependents().markAs("CC")
        .withNeighbor(-2, NodePattern.not(NodePattern.N.inPhrase(NodePattern.N.pos("NN.*|VBG").between("MainVerb", "CC").withHeadRelation("conj")))))
      .noDependents("cop|aux|aux:pass|nsubj(:pass|:outer)?|csubj(:pass)?|expl|mark|case")
      .andNot(NodePattern.N.withDependent("ccomp", NodePattern.N.pos("VB[ZD]").withDependent("cop|aux|aux:pass")))
      .andNot(NodePattern.N.after(NodePattern.N.pos("VBG")))
      .and((node, match) -> {
        Node mainVerb = match.getMarkedNode("MainVerb");
        // A base-form auxiliary on the main verb (found through the optional "BaseAux" mark) makes
        // the inserted copula the bare "be".
        boolean needsBase = match.findMarkedNode("BaseAux") != null;

        // Otherwise the form of be follows the subject's number and the main verb's tense.
        String beForm = needsBase ? "be" : VerbInflectionNumber.from(mainVerb, match.getMarkedNode("Subj"))
          .sameTense(mainVerb).inflectBe();

        match = match.withCorrector(NodeCorrector.insertBefore(node, beForm + " "));
        // With a base auxiliary, a second corrector also turns the gerund into its base form.
        if (needsBase) {
          match = match.withCorrector(NodeCorrector.inflect(node, "VBG", "VB"));
        }
        return match;
      })
      .andOptionally(
        NodePattern.N.withDependent("advmod", NodePattern.N.directlyAfter("CC"))
          .and(NodePattern.markedNodeMatches("MainVerb", NodePattern.N.withDependent("advmod", NodePattern.N.afterHead())))
          .correct(NodeCorrector.insertAfterPrevious(",")))
      .correct(NodeCorrector.replace(NodePointer.marked("CC"), ""));
  }

  /**
   * Questions with a missing lexical verb, such as a wh-question ending in "do"/"have", or a
   * gerund question missing "be"; all need a question mark. The "be" case is handed to
   * WordOrder.fixMissingAux.
   */
  private static NodePattern missingVerbInQuestions() {
    // The first branch is a non-verb root with a "do"/"have" auxiliary and a wh-phrase dependent.
    // The second is a root "do"/"have" with no clausal dependents whose phrase ends just before
    // the last word, which is added to the report.
    NodePattern missingLexicalVerb = NodePattern.ROOT.andOr(
      TreeMigration.revise("try removing this condition",
        NodePattern.N.anyPos().noPotentialPos("VB.*").andNot(EnglishTreePatterns.unlikelyToBeNoun).withDependent("aux", NodePattern.N.lemma("do|have")))
        .withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", Questions.whPhrase),
      NodePattern.N.lemma("do|have")
        .noDependents("cop|aux|aux:pass|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|mark")
        .withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", NodePattern.N.withDependent("det", Questions.whWord))
        .withPhraseEnd(NodePattern.N.directlyAfter(CommonPatterns.lastWord.includeIntoReport()))
    ).and(CommonPatterns.withQuestionMark);
    NodePattern missingBe = NodePattern.N.pos("VBG").and(Questions.questionWithOmittedAux).and(WordOrder.fixMissingAux());
    return NodePattern.or(missingLexicalVerb, missingBe);
  }

  /**
   * Called when the root predicate's own preposition directly follows the subject. "as" is
   * replaced by "is" or "was", and "before" gets a past be after it ("was"/"were" by number). Any
   * other preposition gives null, and no report follows.
   */
  @Nullable
  private static NodeMatch handleNmodAmbiguity(Node head, NodeMatch match, Node prep, Node subj) {
    match = match.withMessage(MISSING_VERB_MSG);
    if (prep.hasForm("as")) {
      return match.withCorrector(NodeCorrector.replace(prep, List.of("is", "was")));
    }
    if (prep.hasForm("before")) {
      String wasWere = VerbInflectionNumber.from(head, subj).past(true).inflectBe();
      return match.withCorrector(NodeCorrector.insertAfter(prep, " " + wasWere));
    }
    return null;
  }

  /**
   * The copula is past only for "born" in a tree with no VBZ or VBP token, so "she born in Paris"
   * gets a past be, while a sentence with a present verb keeps the present.
   */
  private static @NotNull String inflectBe(Node subj, Node predicate) {
    boolean past = born.matches(predicate) && predicate.tree().nodes().stream().noneMatch(n -> n.hasPos("VB[ZP]"));
    return VerbInflectionNumber.from(predicate, subj).past(past).inflectBe();
  }

  /**
   * Inserts a present form of be before the whole predicate phrase, not just its head, so
   * modifiers in front of the head stay after the copula.
   */
  private static NodePattern insertCopulaBeforePredicate() {
    return NodePattern.custom((predicate, match) -> {
      Node subj = match.getMarkedNode("Subj");
      Node predicateStart = predicate.phraseStart();
      String beForm = VerbInflectionNumber.from(predicate, subj).past(false).inflectBe();
      return match.withCorrector(NodeCorrector.insertBefore(predicateStart, beForm + " ")).withMessage(MISSING_VERB_MSG);
    });
  }

  /**
   * Shared corrector for wrongPredicate and rootSubject. Its steps run in order, and several of
   * them return early. Correctors added by earlier steps stay on the match. The nested patterns
   * read findAuxAnchor, headClauseVbd and rareVerbs only when a match runs, after class
   * initialization, so their later declaration is fine.
   */
  private static NodePattern fixMissingVerb() {
    NodePattern allowSuggestionsAfterLemmaChange = NodePattern.N.pos("JJ|UH").noDependents(NodePattern.not(NodePattern.PUNCT).afterHead());

    // predicative adjectives are not replaced with similar-looking verbs
    NodePattern predicativeAdj = NodePattern.N.pos("JJ").withHeadRelation("root|[xc]comp")
      .noDependents("obj|discourse").andNot(Semantics.unlikelyToBeAdj).andNot(Semantics.attributiveOnlyAdj);

    // A root that can be read as an adjective with determiner "an"; such matches are dropped
    // before a verb is inserted.
    NodePattern anPossibleTypo = NodePattern.ROOT.potentialPos("JJ").withDependent("det", NodePattern.N.form("an"));
    return NodePattern.custom((head, match) -> {
      Node subj = match.getMarkedNode("Subj");
      // The match is marked as an incomplete sentence.
      match = match.withSuppressableKind(NodeMatch.SuppressableKind.INCOMPLETE_SENTENCE);

      Node prep = head.findSingleDependent("case");
      // Only at the root and only when the preposition directly follows the subject token. This
      // case is fully handled by handleNmodAmbiguity.
      if (prep != null && head.head() == null && prep == subj.nextNode()) {
        return handleNmodAmbiguity(head, match, prep, subj);
      }

      // fromLikely may give null. Later steps then skip the number-dependent corrections, and the
      // VBG branch below falls back to VBP.
      VerbInflectionNumber number = VerbInflectionNumber.fromLikely(head, subj);
      Node subjEnd = subj.phraseEnd();
      // noInsertVerb blocks insertion only when the head directly follows the subject phrase.
      boolean canInsertVerb = !noInsertVerb.matches(head) || subjEnd.nextNode() != head;
      canInsertVerb &= !numberMismatch.matches(head);

      var commas = subjEnd.nextUntil(head).filter(n -> CommonPatterns.comma.matches(n));
      // An odd number of commas between subject and predicate (for example "My friend, happy")
      // means an unclosed interjection or list, so nothing is reported. Two commas, as in "My
      // friend, a doctor, happy", pass.
      if (commas.count() % 2 != 0) return null;

      // The anchor is looked up on the subject. Inserted auxiliaries and copulas go after it,
      // which keeps material such as "all" or an "obl" phrase on the subject side.
      Node auxAnchor = Objects.requireNonNull(findAuxAnchor.match(subj)).getMarkedNode("Anchor");

      if (head.hasPos("VB[NG]")) {
        // An active-looking past participle is replaced by its past tense. When the number is
        // known, a present "have" after the anchor is suggested as well.
        if (head.hasPos("VBN") && !born.matches(head) && !PassiveToActive.hasPassiveLikeArguments.matches(head)) {
          match = match.withCorrector(NodeCorrector.replace(head, head.tree().treeSupport().inflectNode(head, "VBN", "VBD")));
          if (number != null) {
            match = match.withCorrector(NodeCorrector.insertAfter(auxAnchor, " " + number.past(false).inflectHave()));
          }
          if (nonPassiveContext.matches(head)) {
            return match.withMessage(INCORRECT_VERB_FORM_MSG);
          }
        }
        // A gerund where a subjunctive is expected becomes the VBP form.
        if (EnglishTreePatterns.subjunctiveExpected.matches(head) && head.hasPos("VBG")) {
          return match.withCorrector(NodeCorrector.inflect(head, "VBG", "VBP")).withMessage(INCORRECT_VERB_FORM_MSG);
        }
        // A non-progressive verb in "-ing" becomes past tense inside a past-tense host clause
        // (deferring to other checkers). Otherwise it becomes VBZ for a singular subject and VBP
        // for any other.
        if (NonProgressive.noSuggestions.matches(head) && head.hasPos("VBG")) {
          String expectedVerbPos = number == VerbInflectionNumber.singular ? "VBZ" : "VBP";
          if (headClauseVbd.matches(head)) {
            return match.withCorrector(NodeCorrector.inflect(head, "VBG", "VBD"))
              .withMessage(INCORRECT_VERB_FORM_MSG).concedingToOtherGrammarCheckers();
          }
          return match.withCorrector(NodeCorrector.inflect(head, "VBG", expectedVerbPos)).withMessage(INCORRECT_VERB_FORM_MSG);
        }
      }

      // Noun-to-verb replacements are kept on the match. With a direct object the noun reading is
      // clearly wrong, so the match returns at once.
      List<String> verbsByNouns = suggestVerbsByNouns(head, subj);
      if (!verbsByNouns.isEmpty()) {
        match = match.withCorrector(NodeCorrector.replace(head, verbsByNouns));
        if (head.hasDependent("obj")) {
          return match.withMessage(NOUN_VERB_CONFUSION_MSG);
        }
      }

      // Speller suggestions apply only when the subject token is immediately followed by a
      // non-verb head that is not a predicative adjective.
      if (number != null && subj.nextNode() == head && !head.hasPos("VB.*") && !predicativeAdj.matches(head)) {
        String expectedVerbPos = number == VerbInflectionNumber.singular ? "VB[ZD]" : "VB[PD]";
        // Takes the first similar word with the wanted tags whose lemma is not in rareVerbs.
        Optional<String> fromSpeller = head.similarWordsOfPos(expectedVerbPos).findFirst(
          s -> head.tree().treeSupport().tagToken(s).lemmaReadings().stream().noneMatch(rareVerbs::contains));
        if (fromSpeller.isPresent()) {
          // Adjectives and interjections with no non-punctuation dependents after them keep this
          // suggestion and go on to copula insertion; any other head returns it alone.
          if (!allowSuggestionsAfterLemmaChange.matches(head)) {
            return match.withCorrector(NodeCorrector.replace(head, fromSpeller.get())).withMessage(MISSING_VERB_MSG);
          }
          match = match.withCorrector(NodeCorrector.replace(head, fromSpeller.get()));
        }
      }

      // Copula or "have" insertion runs only when blocking is off and the head is not missing a
      // required argument.
      if (canInsertVerb && !EnglishValences.lacksObligatoryArguments.matches(head)) {
        if (subjEnd == subj && subj.lowForm().equals("bee")) {
          match = match.withCorrector(NodeCorrector.replace(subj, "be"));
        }

        // A preposition "in" is read as a typo of "is", except after "he"/"she" with an inanimate
        // head.
        boolean noSuggestInIt = subj.hasForm("she|he") & Semantics.Animacy.inanimate.pattern.matches(head);
        if (prep != null && prep.hasForm("in") && !noSuggestInIt) {
          match = match.withCorrector(NodeCorrector.replace(prep, "is"));
        }

        // "this" with a plural noun becomes "these are".
        if (subj.hasForm("this") && head.hasPos("NNS")) {
          return match.withCorrector(NodeCorrector.replace(subj, "these are")).withMessage(MISSING_VERB_MSG);
        }

        if (insertHave.matches(head)) {
          String have = VerbInflectionNumber.from(head, subj).past(headClauseVbd.matches(head)).inflectHave();
          return match.withCorrector(NodeCorrector.insertAfter(auxAnchor, " " + have)).withMessage(MISSING_VERB_MSG);
        }

        // Here the determiner "an" or a missing article suggests another error, so nothing is
        // reported.
        if (anPossibleTypo.matches(head)) return null;
        if (Articles.requiresArticle.formPattern.matches(head) && !head.hasDependent("det|nmod:poss") && subj.hasPos("PRP")) {
          return null;
        }

        // The report covers the anchor and the token after it, where the copula goes.
        match = match.withReportedNodes(auxAnchor, auxAnchor.nextNode());
        // In a past-tense host clause a past be is offered first, then the form from inflectBe.
        if (headClauseVbd.matches(head)) {
          String copulaPast = VerbInflectionNumber.from(head, subj).past(true).inflectBe();
          match = match.withCorrector(NodeCorrector.insertAfter(auxAnchor, " " + copulaPast));
        }
        String copula = inflectBe(subj, head);
        match = match.withCorrector(NodeCorrector.insertAfter(auxAnchor, " " + copula));
        return match.withMessage(MISSING_VERB_MSG);
      }
      // With insertion blocked, a report is made only if an earlier step added a corrector.
      return match.correctors().isEmpty() ? null : match.withMessage(NOUN_VERB_CONFUSION_MSG);
    });
  }

  // Marks the node after which a missing auxiliary or copula is inserted
  private static final NodePattern findAuxAnchor = NodePattern.or(
    NodePattern.N.withDependent("det", NodePattern.N.directlyAfterHead().form("all")).markAs("Anchor"),

    NodePattern.N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case", NodePattern.N.afterHead())
      .withNextSibling(NodePattern.N.beforeHead().withHeadRelation("obl").withPhraseEnd(NodePattern.N.markAs("Anchor"))),

    NodePattern.ROOT.withDependent("acl", NodePattern.N.afterHead().withPhraseEnd(CommonPatterns.lastWord)).markAs("Anchor"),

    // Fallback when none of the other anchors are suitable
    NodePattern.N.withPhraseEnd(NodePattern.N.markAs("Anchor"))
  );

  /**
   * Lemmas whose speller-suggested forms are rejected in fixMissingVerb.
   */
  private static final Set<String> rareVerbs = Set.of("belie", "redo");

  /**
   * True when the head's governing clause has a past-tense verb, possibly through its copula. It
   * selects past forms of be and have.
   */
  private static final NodePattern headClauseVbd = NodePattern.N.withHead(
    "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|conj",
    EnglishTreePatterns.clause.and(CommonPatterns.possiblySkipDown("cop", NodePattern.N.pos("VBD"))));
}
