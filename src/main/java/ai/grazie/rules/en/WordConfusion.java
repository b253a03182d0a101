/*
 * Implements two English rules that flag a word confused with a similar word, either a misspelling
 * that forms another real word ("loose" for "lose") or a word with a commonly confused meaning
 * ("borrow" for "lend"). similarWordConfusion and commonlyConfusedWords each join many private
 * pattern builders with NodePattern.or and drop matches on quoted single words. Each builder
 * matches a dependency-tree node by form or lemma, checks its head, its dependents and its
 * neighbours, and attaches one or more NodeCorrector suggestions and a message. Nodes are named
 * with markAs so that later checks, correctors and "$Name" placeholders in messages can refer to
 * them, so a mark has to be set before anything that reads it. A few patterns are package-visible
 * static fields, and some builders finish the correction in a lambda that reads the marked nodes.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.en.Semantics.Animacy;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.highlightPlusOneChar;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.Articles.getIndefiniteArticle;
import static ai.grazie.rules.en.Articles.nounWithoutDeterminer;
import static ai.grazie.rules.en.Articles.singularCountableNoun;
import static ai.grazie.rules.en.EnglishTreePatterns.byPP;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.demonstratives;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.localUnk;
import static ai.grazie.rules.en.EnglishTreePatterns.misparsedObl;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.typoReplacement;
import static ai.grazie.rules.en.EnglishTreePatterns.verbalClause;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.Number.anyPercent;
import static ai.grazie.rules.en.PolarityItemViolations.preventLexicalNegation;
import static ai.grazie.rules.en.Semantics.Animacy.humanLike;
import static ai.grazie.rules.en.Semantics.kindredRelation;
import static ai.grazie.rules.en.Semantics.numberDelegatingGroup;
import static ai.grazie.rules.en.Semantics.possiblePluralNN;
import static ai.grazie.rules.en.Semantics.possiblyCountableCollective;
import static ai.grazie.rules.en.Semantics.possiblyUncountableForm;
import static ai.grazie.rules.en.Semantics.resourcesSynonyms;
import static ai.grazie.rules.en.Semantics.singleActionInThePast;
import static ai.grazie.rules.en.Semantics.thanksApologies;
import static ai.grazie.rules.en.Semantics.timeUnits;
import static ai.grazie.rules.en.Semantics.withContrastMarker;
import static ai.grazie.rules.en.WordSeparation.soCalled;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;

/**
 * Has no instance state: every field and method is static, and each method builds a fresh pattern
 * tree from the shared fields.
 */
class WordConfusion {
  /**
   * "loose" or "looses" matches in two cases: as a clause head with a direct object, possibly
   * reached through a chain of conj links, or right after a negation and right before a noun,
   * pronoun or determiner. loose() turns it into "lose" and keeps any suffix.
   */
  static final NodePattern loseLoose = N.form("looses?").andOr(
    EnglishTreePatterns.clause.and(CommonPatterns.possiblySkipDown("conj", N.withDependent("obj"))),
    N.directlyAfter(EnglishTreePatterns.negation).directlyBefore(N.pos("NN.*|PRP.*|DT"))
  );
  /**
   * Shared by principalPrinciple() and the first Example of similarWordConfusion, so the sample
   * message is the same text the pattern reports.
   */
  static final String IN_PRINCIPLE_MSG = "Did you mean 'in principle'?";
  /**
   * Case-sensitive, so only a lowercase "i" is a candidate. Anything
   * SubjectVerbAgreement.misparsedId matches is excluded. capitalizeI() adds the remaining
   * conditions.
   */
  static final NodePattern lowercaseI = N.formCaseSensitive("i").andNot(SubjectVerbAgreement.misparsedId);
  /**
   * "whey" must be a subject of a head tagged VB or VBP, with the head pattern widened by
   * addAuxVerbs. For example, "whey are late" qualifies. wheyThey() supplies the correction.
   */
  static final NodePattern wheyThey = N.form("whey").withHead("nsubj.*", EnglishTreePatterns.addAuxVerbs(N.pos("VBP?")));
  /**
   * The copula or passive auxiliary must sit directly before the word: "am shure" becomes "am
   * sure", and "was seem" becomes "was seen".
   */
  static final NodePattern copHeadTypo =
    N.withDependent("cop|aux:pass", N.directlyBeforeHead()).andOr(
      N.form("sh[ou]re").and(typoReplacement("sure")),
      N.form("seem").and(typoReplacement("seen")));
  /**
   * "This is you car": "you" follows the copula and precedes an inanimate noun, and a word exists
   * two positions back. Nouns used as temporal obliques and unknown words are skipped.
   */
  static final NodePattern youYourTypo =
    N.form("you").directlyBefore(N.pos("NN.*").noHeadRelation("obl:tmod").andNot(localUnk).and(Animacy.inanimate.pattern)).
                  directlyAfter(N.withHeadRelation("cop")).
                  withNeighbor(-2, letterWord);
  /**
   * Modals that could be nouns, such as "may" or "will", are excluded by their NN tag. "of" must
   * have no dependents after it, otherwise it heads a real prepositional phrase.
   */
  private static final NodePattern ofAfterModal =
    N.form("of").noDependents(N.afterHead()).
      directlyAfter(N.form("should|could|would|might|must|will|may").noPos("NN.*").markAs("Modal"));
  /**
   * "percents of" and "percent" modified by a degree adjective ("a high percent") are candidates.
   * A number right before, or a numeric compound, marks a specific measure and is skipped.
   */
  static final NodePattern percentConfusedWithPercentage = 
    NodePattern.or(N.inFormSequence(0, "percents?", "of"), N.form("percent").withDependent("amod", Semantics.degreeAdj)).
      andNot(CommonPatterns.possiblySkipDown("compound", N.withDependent("nummod"))).
      andNot(N.directlyAfter(EnglishTreePatterns.number));
  /**
   * Lemmas of verbs that combine with "apart", as in "fall apart" or "tell apart". aPart uses them
   * to accept "a part" as a typo for "apart", and aPart() uses them to turn "apart of" into "apart
   * from".
   */
  private static final NodePattern XApart = N.lemma("fall|tear|be|break|set|take|come|stand|drift|grow|tell|split|blow|keep|move|cut|tease"); 
  /**
   * The first argument of inFormSequence picks which token is the anchor. Here it is "part", so
   * the correction in aPart() reaches back one neighbour to replace "a part" with "apart".
   */
  static final NodePattern aPart = N.inFormSequence(1, "a", "part").andOr(
    N.withHead("advmod|obj|xcomp", XApart).andNot(N.directlyBefore(N.withHeadRelation("case"))),
    N.withHeadRelation("root|ccomp").withDependent("cop", N.lemma("be")).noDependents(N.afterHead().noHeadRelation("punct")),
    N.inFormSequence(1, "a", "part", "from").
      andOr(N.withNeighbor(-1, firstWord), N.withNeighbor(-2, firstWord.withHeadRelation("cc|punct"))));

  /**
   * Used by both branches of loose() and repeated by the matching Example in similarWordConfusion.
   */
  private static final String LOOSE_MSG = "Did you mean 'lose' (no longer have something, or fail in a game or competition)?";
  /**
   * Used by stuff() and by the "lost staff" Example.
   */
  private static final String STAFF_MSG = "Did you mean 'stuff' (things, material)?";
  /**
   * capitalizeI() reports this text. The Example in similarWordConfusion spells the same string
   * out literally, so a change here has to be made there as well.
   */
  private static final String I_MSG = "Did you mean the 'I' pronoun?";

  /**
   * "were" followed by anything but a negation, acting either as a subject or as an auxiliary of a
   * head with no subject, becomes "we". The node marked "Next" is the head's first cop or aux
   * after "were", or the head itself when it has none, and that node must be potentially VBP or a
   * modal. Trace of "were can go": "were" hangs as nsubj of "go", "can" is an aux after it and is
   * marked "Next", "can" is MD, and "were" has no dependents, so it matches.
   */
  static final NodePattern wereWeTypo =
    N.form("were").directlyBefore(not(negation)).
      andOr(N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"),
            N.withHead("aux.*", N.noDependents("nsubj.*"))).
      markAs("Were").
      withHead(NodePattern.or(N.withDependent("cop|aux|aux:pass", N.after("Were").markAs("Next")), N.markAs("Next"))).
      and(markedNodeMatches("Next", N.potentialPos("VBP|MD"))).
      noDependents().
      and(typoReplacement("we"));

  /**
   * "won't" may arrive as "wo" plus a separate "n't" token, or as the single word "wont". "End"
   * marks the last token so the whole span can be replaced.
   */
  static final NodePattern wontWant = NodePattern.or(
    N.form("wo").directlyBefore(TreeMigration.revise("CONTRACTED_NOT might be enough", N.form("n['’`‘]?t").markAs("End"))),
    N.form("wont").markAs("End")).
    andOr(N.withDependent("xcomp", withToMark).
            noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", N.withDependent("case").trace("case on subject")),
          N.markAs("Wo").withHead("aux|dep", NodePattern.or(
            N.pos("NN.*|PRP").noPotentialPos("VBP?").
              noDependents("cop|aux|aux:pass", N.beforeHead().after("Wo")),
            N.withDependent("mark", N.form("to").after("Wo"))))).
    correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "want")).
    message("Did you mean 'want'?");

  /**
   * Quoted single words are never reported by any of the patterns below.
   */
  static Rule.PatternRule similarWordConfusion() {
    // The patterns are tried as alternatives over every node. Each Example gives an input with the
    // flagged span in <b> tags, the message shown for it, and the corrected sentence.
    // ignoreCrazyParses further limits where the rule reports.
    return new Rule.PatternRule(
      "Spelling.SIMILAR_WORD_CONFUSION", "Similar word confusion",
      "Find typos resulting in correct words yet inapplicable in specific contexts.",
      null,
      NodePattern.or(
        principalPrinciple(), aBut(), loose(), stuff(), proofProve(), thank(), capitalizeI(), wheyThey(), oSpaceClock(),
        nrNo(), whetherWeather(), youYour(), ofHave(), lifeLive(), affectEffect(), outOur(), copHeadTypo,
        onOne(), liveLoveLike(), mans(), varyVery(), seeSea(), illWill(), webSight(), expandExpend(), whichWitch(),
        thinkThing(), markTypo(), isIt(), heartHeard(), deThe(), atAl(), aPart(),
        intransitiveToTransitive(), transitiveToIntransitive(), wanderWonder(), quietQuite(), defenseDefend(), supper(),
          wereWeTypo, wontWant
        ).andNot(quotedWord),
      new Example("The form is now closed and <b>in principal</b> we cannot accept more requests.", IN_PRINCIPLE_MSG,
                  "The form is now closed and <b>in principle</b> we cannot accept more requests."),
      new Example("I’m <b>loosing</b> my mind.", LOOSE_MSG,
                  "I’m <b>losing</b> my mind."),
      new Example("I’ll restore the list of lost <b>staff</b>.", STAFF_MSG,
                  "I’ll restore the list of lost <b>stuff</b>."),
      new Example("Anyway, <b>i </b>stay.", "Did you mean the 'I' pronoun?",
                  "Anyway, <b>I</b> stay."),
      new Example("He phoned me just a <b>but</b> ago.", "Did you mean 'bit'?",
                  "He phoned me just a <b>bit</b> ago.")
    ).ignoreCrazyParses();
  }

  /**
   * "Nr" followed by a dot and then a number-like token matches. One suggestion applies when the
   * English variant parameter matches "GB.*" and replaces both "Nr" and the dot with "No". The
   * unconditional branch replaces only "Nr", so "Nr. 5" becomes "No. 5".
   */
  private static NodePattern nrNo() {
    // Matches "Nr ." followed by a number-like token two positions on; the anchor is "Nr".
    return N.inFormSequence(0, "Nr", "\\.").withNeighbor(2, CommonPatterns.withNumberLikeForm).
      andOr(
        EnglishParameters.VARIANT.withValue("GB.*").correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "No")),
        N.correct(NodeCorrector.replace("No"))).
      message("Did you mean the abbreviation for 'number'?");
  }

  /**
   * Handles intransitive verbs used with a noun or pronoun object. "proceed X" gets two
   * suggestions, "process X" and "proceed with X". "rise health" gets "improve health", and any
   * other "rise X" gets "raise X", except when the object is a percentage.
   */
  private static NodePattern intransitiveToTransitive() {
    // A capitalized word right after an opening parenthesis, like the author name in "(Smith 2",
    // is not accepted as an object.
    NodePattern citation = CommonPatterns.capitalized.directlyAfter(CommonPatterns.openingParen);
    // Refers to the "Obj" mark. It is checked after markAs("Obj") on the same object node, because
    // the mark must exist first.
    NodePattern misparsedObl = N.withPhraseStart(N.pos("IN").before("Obj"));
    // An object that is really a misparsed adverb is not treated as an object. This covers "a bit"
    // / "a little", and a dependent-less word whose "+ly" form the tagger reads as an adverb.
    NodePattern misparsedAdvmod = NodePattern.or(
        N.inFormSequence(1, "a", "bit|little"),
        N.noDependents().and(n -> n.tree().treeSupport().tagToken(n.lowForm() + "ly").hasPos("RB")));
    // The object is marked "Obj" so that the "with " insertion and the percent and "health" checks
    // on "rise" below can reach the same node.
    return N.withDependent("obj", N.pos("NN.*|PRP").andNot(citation).andNot(misparsedAdvmod).markAs("Obj").
        andNot(misparsedObl))
        .andOr(N.lemma("proceed").and(verbLemmaReplacement("process")).
              correct(NodeCorrector.insertBefore(NodePointer.marked("Obj"), "with ")),
            N.lemma("rise").andNot(markedNodeMatches("Obj", anyPercent)).
              andOr(markedNodeMatches("Obj", N.form("health")).and(verbLemmaReplacement("improve")),
                verbLemmaReplacement("raise")));
  }

  /**
   * Conditions inside possiblyConj are checked through it. A relative-clause use is excluded only
   * when the relative clause has no mark or advmod before its head.
   */
  private static NodePattern transitiveToIntransitive() {
    // "raise" with a following oblique but no object, passive subject or clausal-modifier use
    // becomes "rise": "prices raised by 5%" becomes "prices rose by 5%". A preceding "fund" is
    // skipped.
    return N.lemma("raise").withDependent("obl", N.afterHead()).andNot(possiblyConj(NodePattern.or(N.withDependent("i?obj|nsubj:pass"),
                                                                                                    N.withHeadRelation("acl"),
                                                                                                    N.withHeadRelation("acl:relcl").noDependents("mark|advmod", N.beforeHead())))).
                                                                 andNot(N.directlyAfter(N.form("fund"))).
                                                                 and(verbLemmaReplacement("rise"));
  }

  /**
   * Changes the lemma of the matched verb through changeVerbLemma and builds the message from the
   * new lemma. verbLemmaReplacement("raise") reports "Did you mean 'to raise'?".
   */
  private static NodePattern verbLemmaReplacement(String newLemma) {
    return N.correct(EnglishTreePatterns.changeVerbLemma(newLemma)).message("Did you mean 'to " + newLemma + "'?");
  }

  /**
   * The form must either not head a clause or carry a copula of its own. Only then is it treated
   * as a noun needing "man’s" or "men".
   */
  private static NodePattern mans() {
    // A "mans" inside a compound gets "man’s" ("mans shirt"); otherwise it gets "men". Capitalized
    // words in mid-sentence are skipped.
    return N.form("mans").andOr(not(EnglishTreePatterns.clause), N.withDependent("cop")).
      andNot(capitalizedMiddle).
      andOr(EnglishTreePatterns.compound.and(typoReplacement("man’s")), typoReplacement("men"));
  }

  /**
   * Accepts "it" and "It" but not "IT", and only when the word sits right before its head. It is
   * package-visible so other rules can reuse it.
   */
  static final NodePattern itDirectlyBeforeHead = N.formCaseSensitive("[Ii]t").directlyBeforeHead();
  /**
   * Covers both directions of the "is" and "it" swap. Each branch demands the other form, so a
   * node can match at most one of them.
   */
  private static NodePattern isIt() {
    // "is" directly before a modal or VBZ verb ("is can", "is is") becomes "it" when it acts as a
    // subject, or as an auxiliary of a head with no subject.
    NodePattern isToIt = N.form("is").
      directlyBefore(N.pos("MD|VBZ")).
      reportEverythingTouched().
      andOr(N.withHeadRelation("nsubj|expl"),
            N.withHead("cop|aux|aux:pass", N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", not(N.alreadyMarkedAs("Is")).noDependents("case")))).
      andNot(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl").noDependents("mark")).
      and(typoReplacement("it"));

    // "it" before an adjective it seems to govern, or "it" parsed as a copula or auxiliary,
    // becomes "is": "it important" becomes "is".
    NodePattern itToIs = NodePattern.or(
      itDirectlyBeforeHead.withHead("nsubj",
        N.pos("JJ.*|VBG").noPos("VBD").
          andOr(N.withHeadRelation("amod").afterHead(), N.noForm("worth").withHeadRelation("acl(:relcl)?|conj")).
          noDependents("cop|aux|aux:pass|xcomp").
          and(CommonPatterns.skipConjUp(N.noDependents("mark", N.noForm("that"))))),
      N.form("it").withHeadRelation("cop|aux|aux:pass")).and(typoReplacement("is"));
    // "it" that heads the following adjective, or that was parsed as a copula or auxiliary, falls
    // into the second branch.
    return NodePattern.or(isToIt, itToIs);
  }

  /**
   * The word must begin its head's phrase and have no dependents before it. In the advmod branch
   * the head is not checked further.
   */
  private static NodePattern markTypo() {
    // At the start of a subordinate clause that has its own subject and finite auxiliary, "is"
    // becomes "if" and "were" becomes "where". Root questions are excluded.
    return CommonPatterns.firstChildPhrase.
      andOr(N.withHead("cop|aux|aux:pass|advcl", N.
                      withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", N.markAs("Subj")).
                      withDependent("cop|aux|aux:pass", N.after("Subj").pos("MD|VB[ZDP]")).
                      andNot(NodePattern.ROOT.and(CommonPatterns.withQuestionMark))),
            N.withHeadRelation("advmod")).
      noDependents(N.beforeHead()).
      andOr(N.form("is").and(typoReplacement("if")), N.form("were").and(typoReplacement("where")));
  }

  /**
   * "witch" acting as a subordinating mark or subject with no dependents of its own becomes
   * "which". A real noun reading such as "the witch" would carry a det dependent and so fails
   * noDependents().
   */
  private static NodePattern whichWitch() {
    return N.form("witch").withHeadRelation("mark|nsubj(:pass)?").noDependents().
      and(typoReplacement("which"));
  }

  /**
   * Covers "think" or "thinks" used as a noun: with an adjective, determiner or possessive, before
   * "like" with a quoted modifier, right after a root adjective, or as a root after a determiner
   * and before a copula. The regex keeps the plural, so "thinks" becomes "things". Plural "thinks"
   * is also offered "thoughts".
   */
  private static NodePattern thinkThing() {
    return N.form("thinks?").andOr(
      N.withDependent("amod|det|nmod:poss"),
      N.directlyBefore(N.form("like")).withDependent("acl|advcl|nmod", CommonPatterns.insideQuotes),
      N.directlyAfter(NodePattern.ROOT.onlyPos("JJ")),
      NodePattern.ROOT.directlyAfter(N.pos("DT")).noDependents("cop|aux|aux:pass").directlyBefore(N.withHeadRelation("cop"))).
      correct(NodeCorrector.regexReplace("think(s)?", "thing$1")).andOptionally(N.form("thinks").correct(NodeCorrector.replace("thoughts"))).
      message("Did you mean another word?");
  }

  /**
   * Lemma "will" with a form ending in "d" admits "would", so "would live to" matches. Only "live"
   * is replaced, and two alternatives, "like" and "love", are offered.
   */
  private static NodePattern liveLoveLike() {
    return N.inFormSequence(0, "live", "to").directlyAfter(N.lemma("will").form(".+d")).
      correct(replace("like", "love")).
      message("Did you mean 'like' or 'love'?");
  }

  /**
   * The anchor is "on", so only that token becomes "one", as in "on of them" giving "one of them".
   */
  private static NodePattern onOne() {
    return N.inFormSequence(0, "on", "of").and(typoReplacement("one"));
  }

  /**
   * Builds on ofAfterModal. "of" directly before a personal pronoun is left alone. "$Modal" in the
   * message takes the text of the marked modal.
   */
  private static NodePattern ofHave() {
    return ofAfterModal.reportEverythingTouched().
      andNot(N.directlyBefore(N.pos("PRP"))).
      and((of, match) -> {
        // ofAfterModal always marks the modal, so getMarkedNode can be used here without a null
        // check.
        Node modal = match.getMarkedNode("Modal");
        // The preference is read from the "of" node, whose tree carries the parameters.
        boolean contracted = EnglishParameters.suggestContractedForms.matches(of);
        // "will’ve" is never offered, so after "will" the full " have" is used even when
        // contracted forms are preferred. "could of gone" becomes "could’ve gone" or "could have
        // gone".
        String have = contracted && !modal.hasForm("will") ? "’ve" : " have";
        // The "of" token is emptied and the "have" text is attached after the modal rather than in
        // place of "of". This keeps the contracted form glued to the modal.
        return match.withCorrector(NodeCorrector.replace(of, "").
          join(NodeCorrector.insertAfter(modal, have)));
      }).
      message("'Of' does not typically follow '$Modal'");
  }

  /**
   * "whether" becomes "weather" when it fills a nominal slot, or marks an oblique or a non-verbal
   * adverbial clause. Its head's phrase end is marked "End", and neither an "or" up to that point
   * nor an "or" right after it (an optional comma may come first) is allowed, since "whether ...
   * or" is the conjunction. Trace of "the whether is nice": "whether" is nsubj of "nice", and no
   * "or" follows, so it matches.
   */
  private static NodePattern whetherWeather() {
    return N.form("whether").andOr(
      N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").
        andNot(N.inLocalTree().withHead("obj", N.withHeadRelation("acl:relcl|ccomp"))),
      N.withHead("mark|case",
                 NodePattern.or(
                   N.withHeadRelation("obl.*"),
                   N.withHeadRelation("advcl").noPos("VB.*").noDependents("cop|aux|aux:pass")))).
      withHead(N.withPhraseEnd(not(beforeSkipping(comma, N.form("or"))).markAs("End"))).
      noMatchUntil("End", N.form("or")).
      and(typoReplacement("weather"));
  }

  /**
   * The noun "affect" becomes "effect", and the verb "effect" becomes "affect". Any capitalized
   * word in mid-sentence is excluded for both.
   */
  private static NodePattern affectEffect() {
    // "effect change" and "effect will" are idioms, so these objects or heads do not trigger the
    // verb correction.
    NodePattern effectedNoun = N.lemma("change|will");
    // In the noun branch, clinical uses are excluded: an adjective such as "flat" or "labile"
    // right before it, or the lemma "patient" or "interpersonal" anywhere from the sentence start
    // up to it. The regex keeps the suffix, so "affects" becomes "effects".
    return NodePattern.or(
      N.lemma("affect").onlyPos("NNS?")
        .noHeadRelation("compound")
        .noDependents("obj")
        .noDependents("punct", colon)
        .andNot(N.inFormSequence(1, "facial|flat|blunted|constricted|restricted|labile|inappropriate", "affects?"))
        .inPhrase(ROOT.withPhraseStart(N.markAs("Sent start"))).noMatchUntil("Sent start", N.lemma("patient|interpersonal"))
        .message("Did you mean 'effect' (consequence, result)?")
        .correct(NodeCorrector.regexReplace("affect(.*)", "effect$1")),

      N.lemma("effect").onlyPos("VB[^G]?")
        .andOr(N.withDependent("obj", not(effectedNoun)),
               N.withDependent("aux:pass").andNot(N.withHead(effectedNoun)))
        .noDependents("obl", N.withDependent("case", N.form("by")))
        .message("Did you mean the verb 'affect' (to influence)?")
        .correct(NodeCorrector.regexReplace("effect(.*)", "affect$1"))
    ).andNot(capitalizedMiddle);
  }

  private static NodePattern lifeLive() {
    // Broad animal classes that are added to the specific animals matched by
    // Semantics.animalPattern.
    NodePattern animalClassPattern = N.lemma("animal|pet|insect|predator|bird|mammal|creature|bug|reptile|amphibian|carnivore|primate");
    // "life" qualifies only as a compound of an animal or event noun that is seen, watched or
    // attended: "watch life animals" becomes "watch live animals".
    return N.
      form("life").withHead("compound", possiblySkipUp("compound", NodePattern.or(
        Semantics.animalPattern,
        animalClassPattern,
        Semantics.liveEvent).
        withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
        N.lemma("see|watch|observe|look|hear|listen|attend|participate|come")))).
      noDependents().
      and(typoReplacement("live"));
  }

  /**
   * "Out" is marked so that the head's dependents can be compared with it by position. A case word
   * after it, or an adjective or compound before it, blocks the match, as does a compound with no
   * POS at all.
   */
  private static NodePattern outOur() {
    // "out" directly before punctuation, "/", "of", or technical nouns such as "port" and
    // "variable" is a real word and is not corrected.
    return N.form("out").markAs("Out")
      .withHead("case|compound|amod|nmod:poss|dep",
        N.pos("NNS?").noHeadRelation("compound|obj")
          .noDependents("cop|aux|aux:pass|nmod:poss|det", not(N.alreadyMarkedAs("Out")))
          .noDependents("case", N.after("Out"))
          .noDependents("amod|compound", N.before("Out"))
          .noDependents("compound", N.noPos())
      ).noDependents()
      .andNot(N.directlyBefore(NodePattern.or(PUNCT, N.form("/"), N.lemma("variable|parameter|port|of"))))
      .and(typoReplacement("our"));
  }

  /**
   * Corrects "your" to "you" or "you’re", and "you" to "your". Each "your" reading is dropped when
   * its head has a cop or aux other than "your" itself, is an xcomp, or is a ccomp introduced by
   * "that".
   */
  private static NodePattern youYour() {
    // A gerund attached as ccomp is not accepted as the predicate that would call for "you’re".
    NodePattern misparsedNP = N.pos("VBG").withHeadRelation("ccomp");
    // "your" as subject directly before a present verb becomes "you". As a bare oblique it only
    // gets a message, with no correction. Predicate-like heads get "you’re".
    NodePattern your = N.form("your").andOr(
        N.withHead("nsubj", N.potentialPos("VBP")).directlyBeforeHead().and(typoReplacement("you")),
        N.withHeadRelation("obl").withDependent("case").message("Is there a noun missing after 'your'?"),
        NodePattern.or(
          N.withHead("nsubj", N.potentialPos("VB[NG]|JJ.*|NN.*|PRP").andNot(misparsedObl).andNot(misparsedNP)),
          // minimum noun phrase
          N.withNextSibling(N.beforeHead().withHead("det", N.noDependents("case")).andNot(CommonPatterns.capitalizedMiddle)),
          N.withHead("nmod:poss",
            NodePattern.ROOT.pos("JJ").
              andOr(N.noPos("NN"),
                    N.pos("NN").withDependent("advmod|amod", N.directlyBeforeHead()),
                    N.inFormSequence(0, "one", "of")
              ).noDependents("case")),
          N.withHeadRelation("cop|aux|aux:pass")
        ).and(typoReplacement("you’re"))).
      markAs("Your").
      andNot(N.withHead(NodePattern.or(
        N.withDependent("cop|aux|aux:pass", not(N.alreadyMarkedAs("Your"))),
        N.withHeadRelation("xcomp"),
        N.withHeadRelation("ccomp").withDependent("mark", N.form("that"))
      )));
    // "This is you car" becomes "This is your car" through youYourTypo.
    NodePattern you = youYourTypo.and(typoReplacement("your"));
    return NodePattern.or(your, you);
  }

  /**
   * All three tokens are replaced by one, so "o ’clock" and "o’ clock" both give "o’clock".
   */
  private static NodePattern oSpaceClock() {
    // The three tokens "o", apostrophe and "clock" are merged only when a space follows "o" or the
    // apostrophe.
    return N.inFormSequence(0, "o", "['’`‘]", "clock").
      andOr(N.spaceAfter(), N.withNeighbor(1, N.spaceAfter())).
      message("'o’clock' is written without spaces").
      correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "o’clock"));
  }

  private static NodePattern wheyThey() {
    // "whey are late" becomes "they are late".
    return wheyThey.and(typoReplacement("they"));
  }

  /**
   * "vary" is corrected to "very" in these cases: before an adjective it modifies ("vary good");
   * right after "the" and modifying a noun ("the vary best"); as an adjective modifier followed by
   * another adjective modifier of the same noun; or as a head with a copula or passive "be"
   * directly before an adjective.
   */
  private static NodePattern varyVery() {
    return N.form("vary").andOr(
        N.beforeHead().andOr(
          N.withHead("advmod", N.pos("JJ")),
          N.directlyAfter(N.form("the")).withHead("amod|compound", N.pos("NN.*")),
          N.withHead("amod", N.pos("NN.*")).withNextSibling(N.withHeadRelation("amod"))),
        N.withDependent("cop|aux:pass", N.lemma("be")).directlyBefore(N.pos("JJ"))
      ).and(typoReplacement("very"));
  }

  /**
   * "see" after its head with a prepositional case word, as in "in the see", becomes "sea", but
   * "holy see" is kept. "for see" or "at see" opening a subjectless adverbial or adnominal clause
   * becomes "seeing". The adnominal case also offers replacing the marked preposition with "to".
   */
  private static NodePattern seeSea() {
    return N.form("see").andNot(capitalizedMiddle).andOr(
      N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").afterHead().
        withDependent("case", N.pos("IN")).noDependents("amod|compound", N.form("holy")).
        and(typoReplacement("sea")),
      N.withHeadRelation("advcl|acl").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").
        withDependent("mark", N.form("at|for").directlyBeforeHead().markAs("Prep")).
        and(typoReplacement("seeing")).
          andOptionally(N.withHeadRelation("acl").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to")))
      );
  }

  private static NodePattern capitalizeI() {
    // Excludes VBZ, so "i" is fixed only where a first-person subject fits the verb. "will" and
    // "have" are listed by form to cover their possible other tags.
    NodePattern compatibleFiniteVerb = NodePattern.or(N.pos("VB[PD]|MD"), N.form("will|have"));
    // "i" between an adjective that has its own determiner and a word that may be a noun looks
    // like a letter inside a noun phrase, not a pronoun.
    NodePattern possiblyMisparsedCompound = N.directlyAfter(N.pos("JJ").withDependent("det")).directlyBefore(N.potentialPos("NN.*"));
    NodePattern misparsedLetterSequence =
      N.directlyAfter(N.withHeadRelation("cc").and(CommonPatterns.afterSkipping(comma, N.form("[a-z]"))));
    // Lowercase "i" is fixed only as the subject of a finite verb or modal compatible with a
    // first-person subject. Fixes that would sit after another subject, inside a possible
    // compound, or in a lettered list such as "a, b and i" are excluded.
    return lowercaseI.noDependents().withHead("nsubj.*|flat", NodePattern.or(
        compatibleFiniteVerb.noDependents("cop|aux|aux:pass"),
        N.withDependent("cop|aux|aux:pass", compatibleFiniteVerb).noDependents("cop|aux|aux:pass", N.pos("VBZ")))).
      andNot(N.directlyAfter(N.anyPos().withHeadRelation("nsubj"))).
      andNot(possiblyMisparsedCompound).
      andNot(misparsedLetterSequence).
      correct(replace("I")).and(highlightPlusOneChar).
      message(I_MSG);
  }

  /**
   * The verb "proof" (in a verbal clause) with mathematical modifiers, theorem objects, reflexive
   * objects, clausal complements or "to" infinitives becomes "prove". "prove" with noun-like
   * dependents, or with "of" on an oblique under an xcomp, becomes "proof". Trace: "the prove of
   * the theorem" has det "the", so it matches.
   */
  private static NodePattern proofProve() {
    return NodePattern.or(
      N.lemma("proof").and(verbalClause).
        andOr(N.withDependent("advmod", N.form("mathematically|logically")),
              N.withDependent("obj|nsubj:pass", N.lemma("theorem|lemma")),
              N.withDependent("obj", N.form(".+sel(f|ves)")),
              N.withDependent("ccomp"),
              N.withDependent("xcomp", N.withDependent("mark", N.form("to")))).
        correct(changeVerbLemma("prove")).message("Did you mean 'prove'?"),
      N.form("prove").andOr(
        N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case"),
        N.withHeadRelation("xcomp").withDependent("obl", N.withDependent("case", N.form("of")))).
        correct(NodeCorrector.replace("proof")).message("Did you mean the noun 'proof'?")
    );
  }

  /**
   * "staff" becomes "stuff" where it reads as things. That covers "different", "lost" or "related
   * staff", "work staff", "staff like X", the object of a verb such as "store", "do" or "lose"
   * (also through a VBN xcomp), and the modifier of "box".
   */
  private static NodePattern stuff() {
    // Lemma-based, so "stored", "brings" and "lost" all qualify. The same pattern with a VBN tag
    // serves the xcomp case.
    NodePattern stuffVerbs = N.lemma("hide|store|bring|deliver|do|lose");
    NodePattern stuffNouns = N.lemma("box");
    return N.
      form("staff").andOr(
        N.withDependent("amod", N.form("different|lost|related")),
        N.withDependent("compound", N.form("work")),
        N.withDependent("nmod", N.withDependent("case", N.form("like"))),
        N.withHead("obj", NodePattern.or(stuffVerbs, N.withDependent("xcomp", stuffVerbs.pos("VBN")))),
        N.withHead("nmod", stuffNouns))
      .correct(replace("stuff")).message(STAFF_MSG);
  }

  /**
   * Any "loose" or "looses" that matches loseLoose is corrected. "loosing" is corrected to
   * "losing" only when tied to one of losingNoun, as its object or as a modifier of that noun.
   */
  private static NodePattern loose() {
    // Nouns that typically go with losing: "loosing money" and "loosing season" qualify.
    NodePattern losingNoun = N.lemma("effort|record|season|mind|job|money|wallet");
    return NodePattern.or(
      loseLoose.correct(NodeCorrector.regexReplace("loose(.*)", "lose$1")),
      N.form("loosing").correct(replace("losing")).
        andOr(N.withDependent("obj", losingNoun), N.withHead("compound|amod", losingNoun))
    ).message(LOOSE_MSG);
  }

  /**
   * Both words are case-sensitive, so "A but" is never matched. "a" must not be the first word and
   * must not follow a wh-word, which keeps apart phrases like "what a but" from this correction.
   */
  private static NodePattern aBut() {
    return
      N.formCaseSensitive("but").directlyAfter(
        N.formCaseSensitive("a").andNot(N.directlyAfter(Questions.whWord)).andNot(firstWord)
      ).and(typoReplacement("bit"));
  }

  /**
   * Three cases: "in principal" as an oblique becomes "in principle"; "principals" with "basic",
   * "against", "violate" or "stick to" becomes "principles"; and "principle" with "activity",
   * "investigator" or a "school" compound becomes "principal".
   */
  private static NodePattern principalPrinciple() {
    // The anchor is "principal", and reportEverythingTouched lets the report reach "in" too.
    return NodePattern.or(
      N.inFormSequence(1, "in", "principal").reportEverythingTouched().withHeadRelation("obl").
        correct(replace("principle")).message(IN_PRINCIPLE_MSG),
      N.form("principals").
        andOr(N.withDependent("amod", N.form("basic|general")),
              N.withDependent("case", N.form("against")),
              N.withHead("obj", N.lemma("violate")),
              N.withDependent("case", N.form("to")).withHead("obl", N.lemma("stick"))).
        and(typoReplacement("principles")),
      N.form("principle").
        andOr(N.withHead("amod", N.lemma("activity|investigator")),
              N.withDependent("compound", N.form("school"))).
        and(typoReplacement("principal"))
    );
  }

  private static NodePattern thank() {
    // "thank" becomes "thanks" when it comes right before punctuation other than a hyphen, or
    // before "for" or "to", and not after "to". "thanks you" with no subject, or "thanks" with an
    // auxiliary right before its object, becomes "thank".
    return NodePattern.or(
      N.form("thank").directlyBefore(NodePattern.or(PUNCT.andNot(HYPHEN_LIKE_NODE), N.form("for|to"))).
        andNot(N.directlyAfter(N.form("to"))).
        and(typoReplacement("thanks")),
      N.form("thanks").
        andOr(N.directlyBefore(N.form("you")).noDependents("nsubj(:pass|:outer)?|csubj(:pass)?"),
              N.withDependent("cop|aux|aux:pass").directlyBefore(N.withHeadRelation("obj"))).
        and(typoReplacement("thank")));
  }

  /**
   * "he ill go" matches the first case: right after a subject and before a base verb. "ill" parsed
   * as an aux of a base verb matches the second.
   */
  private static NodePattern illWill() {
    return N.form("ill").andOr(
      N.directlyAfter(N.withHeadRelation("nsubj")).directlyBefore(N.pos("VB")),
      N.withHead("aux", N.pos("VB"))
    ).and(typoReplacement("will"));
  }

  /**
   * Both "web" and the next token are replaced by one word. Trace: "sights" becomes "sightes"
   * after the "t" to "te" step, then "sites" after "gh" is removed, giving "websites". "sit"
   * becomes "site", giving "website".
   */
  private static NodePattern webSight() {
    return
      N.form("(sight|sit)s?").
        directlyAfter(N.form("web")).
        message("Did you mean 'website'?").
        and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node,
          "web" + node.lowForm().replace("t", "te").replace("gh", ""))));
  }

  /**
   * "expand" with resources, directly or through an nmod, becomes "expend". "expend" with a
   * growing or collective object or subject, with "into", or used intransitively outside relative
   * and adverbial clauses becomes "expand".
   */
  private static NodePattern expandExpend() {
    // The collective-noun part of this list matches the lemma list used in compriseComposeConsist,
    // so the two lists need to be edited together.
    NodePattern expandable = NodePattern.or(
      N.lemma("horizon|business|knowledge|mind|vocabulary|carp|committee|service|family|company|team|pair|club|offensive|crowd|squad|generation|government|parliament|firm|elite|school|group|army|herd|class|union|jury|" +
              "assembly|audience|flock|manis|colony|authority"), possiblyCountableCollective);
    return NodePattern.or(
      N.lemma("expand").
        withDependent("obj|nsubj:pass", CommonPatterns.possiblySkipDown("nmod", resourcesSynonyms)).
        correct(changeVerbLemma("expend")).message("'Expand' means 'to increase in size'; did you mean 'expend'?"),
      N.lemma("expend").andOr(
        N.withDependent("obj|nsubj:pass", expandable),
        N.withHead("amod", expandable),
        N.withDependent("obj").withDependent("obl", N.withDependent("case", N.form("into"))),
        clause.noHeadRelation("acl(:relcl)?|advcl").noDependents("obj|nsubj:pass")).
        correct(changeVerbLemma("expand")).
        message("'Expend' means 'to spend'; did you mean 'expand'?"));
  }

  /**
   * "heart" or "herd" after a perfect "have", or right before a clause opened by a subordinator
   * with a subject, becomes "heard". "have heart of X" also qualifies unless X is an idiom such as
   * "gold" or "stone". Any determiner or possessive on the word blocks the match.
   */
  private static NodePattern heartHeard() {
    return NodePattern.or(
      N.form("heart|herd").
        andOr(N.withDependent("aux", N.lemma("have")),
              N.directlyBefore(N.withHead("mark", N.withDependent("nsubj.*")))),
      N.inFormSequence(0, "heart", "of").withHead("obj", N.lemma("have")).
        andNot(N.withNeighbor(2, N.form("gold|stone|oak|hearts|palm|darkness")))).
      noDependents("det|nmod:poss").
      and(typoReplacement("heard"));
  }

  private static NodePattern wanderWonder() {
    // Only verb-tagged nodes are checked. "wander if" or "wander why" becomes "wonder", and
    // "wonder around" or "wonder off into" style directional uses become "wander".
    return N.pos("VB.?").andOr(
      N.lemma("wander").
        directlyBefore(N.form("if|whether|why|how|what|who|that|which")).
        correct(NodeCorrector.regexReplace("wander", "wonder")).message("Did you mean 'wonder'?"),
      N.lemma("wonder").
        directlyBefore(N.form("around|through|into|down|over|from|away|out|up|back|along|aimlessly|round|far|by|freely|among|across|outside|onto|alone")).
        correct(NodeCorrector.regexReplace("wonder", "wander")).message("Did you mean 'wander'?")
    );
  }

  private static NodePattern quietQuite() {
    // "quiet a" becomes "quite a" through the article that follows "Quiet".
    NodePattern quiteANoun = N.withDependent("det", N.form("an?").directlyAfter("Quiet"));
    // Contexts where only "quite" fits, reached by climbing advmod or amod links: a copular
    // predicate that is not a question, an xcomp of verbs that need adjectives, or a noun with "a"
    // or "an" right after "quiet".
    NodePattern suggestOnlyQuite = skipUp("advmod|amod", NodePattern.or(
      N.withDependent("cop").andNot(Questions.question),
      N.withHead("xcomp", AdverbAdjectiveConfusion.adjRequiringVerbs.andNot(Questions.question)),
      quiteANoun));
    // Other adjective heads get both "quite" and "quietly", and optionally "quiet and". "quite"
    // modifying a non-adjective, or in an imperative copula such as "be quite", becomes "quiet".
    return NodePattern.or(
      N.form("quiet").markAs("Quiet").andOr(
        N.withHead(quiteANoun),
        N.directlyBeforeHead().withHead("advmod|amod", N.pos("JJ")),
        N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").directlyBefore(N.pos("JJ").noPotentialPos("RB"))
      ).andOr(
        suggestOnlyQuite.correct(replace("quite")),
        N.withHead(N.pos("JJ").noPos("NN.*").noHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")).
          correct(replace("quite", "quietly")).
          andOptionally(
            AdverbAdjectiveConfusion.suggestAdjAnd.correct(replace("quiet and")))
      ).message("Did you mean 'quite'?"),
      N.form("quite").andOr(
        N.withHead("amod", N.noPos("JJ")),
        N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").withDependent("cop", imperativeVB)
      ).correct(NodeCorrector.replace("quiet")).message("Did you mean 'quiet'?")
    );
  }

  private static NodePattern defenseDefend() {
    // Sports nouns that take "defense" as a noun, as in "pass defense".
    NodePattern sportNouns = N.lemma("(corner|quarter|half|full)back|pass");
    // Sports usage ("defense passes", team names as subject or object) is excluded from the verb
    // reading.
    NodePattern sportOrganization = capitalizedMiddle.pos("NN.*").label("ORGANIZATION");
    // "defense" with an object, not an adjective modifier, becomes "defend". A sports noun on the
    // object, even through a conj, blocks the match, and so does an organization name as subject
    // or object.
    return N.lemma("defense").noHeadRelation("amod").
      withDependent("obj", not(sportNouns).andNot(sportOrganization)).
      noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", sportOrganization).
      andNot(skipConjUp(N.withDependent("obj", sportNouns))).
      correct(changeVerbLemma("defend")).message("Did you mean 'defend'?");
  }

  private static NodePattern supper() {
    // "super" tagged as a plain noun and not a compound, root or apposition becomes "supper". A
    // following hyphen with no space ("super-") excludes it.
    return N.form("super").pos("NN").noHeadRelation("compound|root|appos").
      andNot(quotedWord).andNot(N.directlyBefore(noSpaceHyphen)).
      and(typoReplacement("supper"));
  }

  /**
   * "de" right before a noun it modifies becomes "the", for example "de house" giving "the house".
   * This holds when the noun has no other determiner or possessive before it, is not a capitalized
   * name, and "de" is not part of "chef de mission". "de" parsed as a determiner is corrected
   * directly.
   */
  static NodePattern deThe() {
    // The same relations are used both for the "de" node and to reject a preceding sibling with
    // one of them, which would make "de" part of a longer modifier chain.
    String relations = "compound|nmod:poss|amod";
    return N.form("de").andOr(
      N.directlyBeforeHead().withHeadRelation(relations).noDependents("compound").markAs("De").
        directlyBefore(N.pos("NNS?").
          noDependents("det|nmod:poss", N.beforeHead().andNot(N.alreadyMarkedAs("De")))
          .andNot(N.withHead("obj", severalDependents("obj")))
          .andNot(capitalizedMiddle)
        ).andNot(N.inFormSequence(1, "chef", "de", "mission"))
        .andNot(N.withPrevSibling(N.withHeadRelation(relations))),
      N.withHeadRelation("det")).
      and(typoReplacement("the"));
  }

  /**
   * Joins the meaning-confusion patterns in the same way as similarWordConfusion, again skipping
   * quoted single words. This rule does not call ignoreCrazyParses.
   */
  static Rule.PatternRule commonlyConfusedWords() {
    return new Rule.PatternRule(
      "Semantics.COMMONLY_CONFUSED_WORDS", "Commonly confused words", "Words with commonly confused meanings.",
      "https://dictionary.cambridge.org/grammar/british-grammar/easily-confused-words",
      NodePattern.or(
        borrowLend(), veryReally(), workJob(), besideBesides(), rememberRemind(),
        percent(), whileWhen(), layLie(), sayTell(), bringTake(), wellSuitting(), littleSmall(),
        compriseComposeConsist(), neededNecessary(), lessMoreLowerHigher(), soSuch(), handy(), womanWife(),
        asWellAsAnd()
      ).andNot(quotedWord),
      new Example("Can you <b>borrow</b> me a shopping bag?", "Did you mean 'lend'?",
                  "Can you <b>lend</b> me a shopping bag?")
    );
  }

  /**
   * "both" is included in the hover report. With several conj dependents it is a list, not a pair,
   * and is left alone.
   */
  private static NodePattern asWellAsAnd() {
    // "both X as well as Y" replaces the three tokens "as well as" with "and". This applies only
    // when there is a single conjunct.
    return N.inFormSequence(0, "as", "well", "as")
            .withHead("cc", N.withHead("conj", N.
            withDependent("cc:preconj", N.form("both").includeIntoReport(ReportingKind.Hover)).
            andNot(severalDependents("conj"))
      ))
            .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "and"))
            .message("'both' and 'as well as' are not typically used together");
  }

  private static NodePattern womanWife() {
    // "$Poss" in the message is filled with the matched possessive.
    return N.form("wom[ae]n")
            .withDependent("nmod:poss", N.form("my|your|his").markAs("Poss"))
            .andNot(N.directlyBefore(quotations))
            .message("'$Poss woman' can sound objectifying in modern English")
            .andOr(
              N.form("woman").correct(NodeCorrector.replace("wife", "girlfriend")),
              N.correct(NodeCorrector.replace("wives", "girlfriends"))
            );
  }

  /**
   * Both the determiner or possessive case and the "by handy" case are corrected to "phone".
   */
  private static NodePattern handy() {
    // "its handy" and "in his handy" are excluded. The regex keeps the plural "s".
    return N.form("handys?").andOr(
      N.withDependent("det|nmod:poss", N.noForm("its").andNot(N.directlyAfter(N.form("in")))),
      N.withDependent("case", N.form("by"))).
      correct(NodeCorrector.regexReplace("handy(s?)", "phone$1")).
      message("Did you mean 'phone'?");
  }

  /**
   * "so" before a noun phrase becomes "such". "such" before a plain adjective, adverb or
   * quantifier becomes "so".
   */
  private static NodePattern soSuch() {
    // "so many" and "so few" are correct, so these words are excluded from the adjective branch
    // and trigger the "such" correction.
    NodePattern quantifier = N.form("few|many|little|much");
    // The noun is marked "Noun" for the lambda. A determiner, case or possessive after "So" means
    // "so" is outside the noun phrase, and thanks or apology nouns are skipped.
    NodePattern noun = N.pos("NN.*").markAs("Noun").
      andOr(N.withDependent("cop").noPos("JJ|VB.*"), N.
        withHeadRelation("root|nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").noDependents("cop").noPotentialPos("JJ")).
      noDependents("det|case|nmod:poss", N.after("So")).andNot(thanksApologies);
    // "So" opening its clause, possibly after punctuation and a coordinating conjunction, is a
    // discourse marker and is not corrected.
    NodePattern clauseStartingSo = N.inPhrase(clause.markAs("Clause"))
      .and(markedNodeMatches("Clause", N.withPhraseStart(skipForward(PUNCT, skipForward(N.withHeadRelation("cc.*"), N.alreadyMarkedAs("So"))))));
    // "so" must sit right before its head, have no dependents, and not follow a negation sibling.
    return NodePattern.or(
      N.form("so").directlyBeforeHead().markAs("So").withHead("advmod", NodePattern.or(
        noun,
        N.pos("JJ").beforeHead().withHead("amod", noun).andNot(quantifier).andNot(soCalled)
      )).noDependents().andNot(N.withPrevSibling(negation)).
        andNot(clauseStartingSo).
        and((so, match) -> {
          // May be null when "so" opens the text. The null check keeps prev.hasForm from failing.
          Node prev = so.prevNode();
          if (prev != null && prev.hasForm("a")) {
            // "a so big house" replaces both "a" and "so" with "such a". The article is chosen for
            // the word after "so", so "a so easy task" gives "such an easy task".
            return match.withCorrector(NodeCorrector.replaceNodes(prev, so, "such " + getIndefiniteArticle(so.neighbor(1))));
          }
          // Always present, since both branches of the advmod head mark "Noun".
          Node headNoun = match.getMarkedNode("Noun");
          // A singular countable noun with no determiner needs an article after "such": "so big
          // house" gives "such a big house".
          if (singularCountableNoun.matches(headNoun) && nounWithoutDeterminer.matches(headNoun)) {
            return match.withCorrector(NodeCorrector.replace(so, "such " + getIndefiniteArticle(so.neighbor(1))));
          }
          // Plural or uncountable nouns take bare "such": "so big houses" gives "such big houses".
          return match.withCorrector(NodeCorrector.replace(so, "such"));
        }).message("Use 'such' with noun phrases"),
      N.form("such").beforeHead().andOr(
        N.withHead("advmod|amod|det", N.pos("JJ.*|RB.*").andOr(N.withDependent("cop"),
          N.withHeadRelation("advmod"))),
        N.withHeadRelation("advmod|amod").directlyBefore(quantifier)
      ).correct(NodeCorrector.replace("so")).message("Use 'so' with adjectives or adverbs")
    );
  }

  /**
   * Nouns measured on a scale, for which "higher" or "lower" fits better than "more" or "less".
   */
  private static final NodePattern lowerHigherNoun =
    N.form("level|score|temperature|rate|number|rank|cost|price|altitude|volume|pressure|risk|speed|density|performance|attendance|priority|frequency");
  private static NodePattern lessMoreLowerHigher() {
    // "twice more than" replaces "more than" with "as high as", and "less than" with "as low as".
    NodePattern twiceMoreLessThan = N.withDependent("advmod", N.form("twice|thrice").directlyBeforeHead()).
      directlyBefore(N.form("than").withHeadRelation("case|mark"));
    // "less" or "more" right before such a noun, or as a copular predicate of one, gets corrected.
    // "more" right after a numeric modifier, as in "5 more levels", is skipped. So are conj uses
    // and "more than" under a numeric modifier. A predicate with "half" or a numbered measure
    // before it is excluded.
    return NodePattern.or(
      N.directlyBeforeHead().withHead("amod", lowerHigherNoun.markAs("Noun")),
      N.withDependent("cop").noDependents("advmod|obl:npmod", N.form("half")).
        noDependents("obl:npmod", N.beforeHead().withDependent("nummod")).
        and(skipUp("xcomp", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", lowerHigherNoun.markAs("Noun"))))
    ).andOr(
      N.form("less").andOr(
        twiceMoreLessThan.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "as low as")).
          message("Use 'low' with nouns implying levels, such as '$Noun'"),
        N.correct(replace("lower")).message("Use 'lower' with nouns implying levels, such as '$Noun'")),
      N.form("more").andOr(
        twiceMoreLessThan.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "as high as")).
          message("Use 'high' with nouns implying levels, such as '$Noun'"),
        N.andNot(N.directlyAfter(N.withHeadRelation("nummod").beforeHead())).
          correct(replace("higher", "greater")).
          message("Use 'higher' or 'greater' with nouns implying levels, such as '$Noun'")
    )).noDependents("conj").andNot(N.directlyBefore(N.form("than")).withHead(possiblySkipDown("compound", N.withHeadRelation("nummod"))));
  }

  /**
   * Attributive "needed" before its noun, or "it is needed", becomes "necessary". "much needed",
   * "-needed" and quoted uses are excluded, as is a case with both a "by" and a "for" argument. An
   * optional "not" before it is marked for the lambda.
   */
  private static NodePattern neededNecessary() {
    return N.form("needed").andNot(N.directlyAfter(noSpaceHyphen)).
      andOr(N.beforeHead().withHeadRelation("amod"),
        N.withDependent("cop|aux:pass")
          .withDependent("expl|nsubj:pass", N.form("it"))
      ).
      andNot(insideQuotes).
      includeIntoReport().
      withOptionalDependent("obl", N.withDependent("case", N.form("by").markAs("By"))).
      andNot(N.withDependent("obl", N.withDependent("case", N.form("for")))
        .and(markedNodeMatches("By", N))
      ).
      andNot(N.directlyAfter(N.form("much"))).
      andOptionally(
        N.directlyAfter(N.form("not").markAs("Not").includeIntoReport()).andNot(preventLexicalNegation)
      ).and((needed, match) -> {
        // "not needed" is rewritten as a whole to "unnecessary". A bare "needed" becomes
        // "necessary".
        Node not = match.findMarkedNode("Not");
        NodeCorrector corrector = not != null ?
                                  NodeCorrector.replaceNodes(not, needed, "unnecessary") :
                                  NodeCorrector.replace(needed, "necessary");
        // "needed by X" also turns the "by" into "for", giving "necessary for X".
        Node by = match.findMarkedNode("By");
        corrector = corrector.join(by == null ? null : NodeCorrector.replace(by, "for"));
        // At most two edits result. join is given null when there is no "by", which leaves the
        // first corrector as the whole result.
        return match.withCorrector(corrector);
      }).
      message("'needed' as a participle seems unnatural");
  }

  private static NodePattern sayTell() {
    return N.form("said").withDependent("aux:pass", N.markAs("Aux")).withDependent("ccomp")
            .withDependent("nsubj:pass", N.pos("PRP").noForm("it"))
      .and(typoReplacement("told"))
      .andOptionally(N.noDependents("cop|aux").correct(NodeCorrector.replace(NodePointer.marked("Aux"), "")));
  }

  /**
   * Returns one corrector that writes the synthesized form over the verb and deletes "be". Both
   * edits therefore come as a single suggestion.
   */
  private static NodeCorrector changeLemmaInflectLikeBe(Node node, Node be, String newLemma) {
    // The first POS reading of the "be" auxiliary decides the form of the new verb. get(0) throws
    // if the node has no readings, so "be" must carry at least one.
    String bePos = be.posReadings().get(0);
    // The new lemma is passed as both word and lemma with the VBN tag, plus the tag of "be", and
    // the first form returned is used.
    List<String> verbFormList = node.tree().treeSupport().synthesize(newLemma, newLemma, "VBN", bePos);
    // If synthesis yields no form, the bare new lemma is used as the replacement text.
    String verbForm = !verbFormList.isEmpty() ? verbFormList.get(0) : newLemma;
    return NodeCorrector.replace(node, verbForm).
      join(NodeCorrector.removeNode(be));
  }

  /**
   * Covers misuses of "comprise", "compose" and "consist". The decision depends on whether the
   * subject or object looks like a set of parts (possiblyParts) or a whole.
   */
  private static NodePattern compriseComposeConsist() {
    // Requires "of" as the case word and marks it "Of", so that the correctors can delete or keep
    // it.
    NodePattern withCaseOf = N.withDependent("case", N.form("of").markAs("Of"));
    // A phrase that reads as a set of parts: a plural noun with a numeral, an "of" modifier with
    // conjuncts, a number-delegating group, or a number word right before "of". Collective nouns,
    // humans and nouns that may be plural are excluded.
    NodePattern possiblyParts =
      not(possiblePluralNN).
        noLemma("carp|committee|service|family|company|team|pair|club|offensive|crowd|squad|generation|government|parliament|firm|elite|school|group|army|herd|class|union|" +
          "jury|assembly|audience|flock|manis|colony|authority").
        andNot(humanLike.pattern).andOr(
          N.pos("NNS").withDependent("nummod", N.noLabel(".*").beforeHead()).andNot(
            anyPercent).noDependents("advmod"),
          N.withDependent("nmod", withCaseOf.withDependent("conj")),
          numberDelegatingGroup,
          N.lemma("two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|" +
            "twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|dozen|hundred|thousand|million|billion|(ga)?zillion").
            directlyBefore(N.form("of")));
    // The first branch ("comprise of") drops "of" or switches to "consisting", "comprising" or
    // "compose". The second handles the passive. The third handles "comprise" with parts and whole
    // reversed. The fourth handles "compose" used for inclusion.
    return NodePattern.or(
      N.lemma("comprise").
        withDependent("obl", withCaseOf).
        noDependents("cop|aux|aux:pass").
        andOr(N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").
                withHeadRelation("acl|amod|advcl").afterHead().
                andOr(N.form("comprised").
                        correct(replace("comprising").
                          join(NodeCorrector.replace(NodePointer.marked("Of"), ""))).
                        correct(changeVerbLemma("compose")),
                      N.form("comprising").correct(NodeCorrector.replace(NodePointer.marked("Of"), ""))).
                correct(NodeCorrector.replace("consisting")),
              N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").
                correct(NodeCorrector.replace(NodePointer.marked("Of"), "")).
                correct(changeVerbLemma("consist"))).
        message("'To comprise' is usually used without 'of'. Did you mean another word?"),
      N.form("comprised|consisted").
        withDependent("obl", withCaseOf).withDependent("aux:pass|cop", N.lemma("be").markAs("Be")).
        and(custom((node, match) -> {
          // Both marks are set by the pattern this lambda is attached to, so neither lookup can
          // come back empty.
          Node be = match.getMarkedNode("Be");
          Node of = match.getMarkedNode("Of");
          // Three alternative corrections are offered for "was comprised of" / "was consisted of".
          // The first is "consist" inflected after "be" with "be" removed. The second is
          // "comprise" inflected the same way, with both "be" and "of" removed. The third is the
          // passive of "compose", which keeps "be" and "of".
          return match.
            withCorrector(changeLemmaInflectLikeBe(node, be, "consist")).
            withCorrector(changeLemmaInflectLikeBe(node, be, "comprise").join(NodeCorrector.removeNode(of))).
            withCorrector(changeVerbLemma("compose").corrector(node)).
            withMessage("'To " + node.lemmaReadings().get(0) + "' is not usually used in the passive voice. Did you mean another word?");
        })),
      N.lemma("comprise").andOr(
        N.withDependent("obj", not(possiblyParts)).
          withDependent("nsubj", possiblyParts.noDependents("conj")).
          correct(changeVerbLemma("compose")).
          correct(changeVerbLemma("constitute")).
          correct(changeVerbLemma("form")),
        N.withDependent("obl", withCaseOf.lemma("carp|committee|service|family|company|team|pair|club|offensive|crowd|squad|generation|government|parliament|firm|elite|school|group|army|herd|class|union|jury|assembly|audience|flock|manis|colony|authority")).
          withDependent("nsubj", not(possiblyParts)).
          correct(changeVerbLemma("compose").join(NodeCorrector.replace(NodePointer.marked("Of"), ""))).
          correct(changeVerbLemma("constitute").join(NodeCorrector.replace(NodePointer.marked("Of"), ""))).
          correct(changeVerbLemma("form").join(NodeCorrector.replace(NodePointer.marked("Of"), "")))).message(
        "'To comprise' typically means 'to include'. Did you mean another word?"),
      N.lemma("compose").withDependent("obj", possiblyParts).
        withDependent("nsubj", not(possiblyParts).andNot(humanLike.pattern).markAs("Subj")).
        correct(changeVerbLemma("comprise")).
        correct(changeVerbLemma("consist").join(NodeCorrector.insertAfter(" of"))).
        and(custom((node, match) -> {
          Node subj = match.getMarkedNode("Subj");
          // The inserted "be" agrees with the subject's number and is past only when the verb is
          // tagged VBD. "The kit composed three parts" becomes "The kit was composed of three
          // parts".
          boolean past = node.hasPos("VBD");
          // "be" is inflected for the number given by the verb and its subject, and is past only
          // for VBD. A singular subject with "composed" therefore gives "was".
          String beForm = VerbInflectionNumber.from(node, subj).past(past).inflectBe();
          return match.withCorrector(NodeCorrector.insertBefore(node, beForm + " ").
            join(NodeCorrector.replace(node, "composed of")));
        })).message("If you mean 'to include', consider using a different verb")
    );
  }

  /**
   * "lay" right before "around", "low", "on" or "ahead" with no object or passive marks "lie"
   * meaning recline. "laying" becomes "lying", "laid" becomes "lay", and "lays" with a subject
   * becomes "lies". Bare "lay" that has a subject, possibly through a conj, is skipped, since it
   * can be the past of "lie". A passive "lain" becomes "laid".
   */
  private static NodePattern layLie() {
    return NodePattern.or(
      N.lemma("lay").directlyBefore(N.form("around|low|on|ahead")).
        noDependents("obj|aux:pass").
        message("Did you mean 'to lie' (to recline)?").
        andOr(
          N.form("laying").correct(replace("lying")),
          N.form("laid").correct(replace("lay")),
          N.form("lay").
            andNot(possiblyConj(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").noDependents("cop"))).
            correct(replace("lie")),
          N.form("lays").withDependent("nsubj").noDependents("cop").correct(replace("lies"))
        ),
      N.form("lain").withDependent("aux:pass").correct(replace("laid")).
        message("Did you mean 'to lay' (to put something down)?")
    );
  }

  /**
   * The regex keeps the plural: "percents of" becomes "percentages of", and "a high percent"
   * becomes "a high percentage".
   */
  private static NodePattern percent() {
    return
      percentConfusedWithPercentage.
      correct(NodeCorrector.regexReplace("percent(s?)", "percentage$1")).
      message("Use 'percentage' for a general relationship rather than a specific measure");
  }

  /**
   * "borrow" with an indirect object, or with a "to" argument, gets the "lend" suggestion. The
   * "to" case also offers "from". "lend from X" offers "to". "lend" with a subject and an object
   * outside a relative clause gets "borrow", except idiomatic objects such as "hand" or "support",
   * or a to-argument reached through an advmod.
   */
  private static NodePattern borrowLend() {
    // "to" is marked and included in the report. It must not follow another case word.
    NodePattern withToArgument = N.withDependent("obl", N.withDependent("case", N.form("to").markAs("To").includeIntoReport().
      andNot(N.directlyAfter(N.withHeadRelation("case")))));
    // An adverbial clause with an infinitive "to" marker also counts as a possible recipient and
    // blocks the "lend" to "borrow" correction.
    NodePattern withPossibleToArgument = N.withDependent("advcl", withToMark);
    return NodePattern.or(
      N.lemma("borrow").includeIntoReport().
        andOr(N.withDependent("iobj").message("Did you mean 'lend'?"),
              withToArgument.correct(NodeCorrector.replace(NodePointer.marked("To"), "from")).
                message("If you meant 'borrow' (to receive something), use the preposition 'from'. Otherwise, 'lend' should be used")).
        correct(changeVerbLemma("lend")),
      N.lemma("lend").includeIntoReport().noDependents("iobj").
        andOr(N.withDependent("obl", N.withDependent("case", N.form("from").includeIntoReport().
          correct(NodeCorrector.replace(NodePointer.anchor(), "to")).
          message("If you meant 'lend' (to give something), use the preposition 'to'. Otherwise, 'borrow' should be used"))),
              N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").withDependent("obj", N.noForm("hand|advice|support|moisture|(it|them)sel(f|ves)")).
                noHeadRelation("acl:relcl").message("Did you mean 'borrow'?")).
        andNot(possiblySkipDown("advmod", NodePattern.or(withToArgument, withPossibleToArgument))).
        andNot(N.withHeadRelation("acl:relcl|ccomp").withDependent("obj", N.pos("PRP.*"))).
        correct(changeVerbLemma("borrow"))
    );
  }

  /**
   * "take me the book" becomes "bring": the object has to carry a determiner, follow the marked
   * "me" or "us", and not be a time expression. "bring X away" or "bring X out", with the object
   * before the particle, becomes "take". The particle fills "$Particle".
   */
  private static NodePattern bringTake() {
    return NodePattern.or(
      N.lemma("take").
        withDependent("iobj", N.form("me|us").markAs("IObj").includeIntoReport(ReportingKind.Hover)).
        withDependent("obj", N.withDependent("det").after("IObj").noPos("IN").
          andNot(possiblySkipDown("nmod", NodePattern.or(timeUnits, N.form("time"))))).
        message("You don’t usually 'take' things towards you; did you mean 'bring'?").
        correct(changeVerbLemma("bring")),
      N.lemma("bring").
        withDependent("advmod|compound:prt",
          NodePattern.or(
            N.form("away").noDependents().andNot(N.directlyBefore(N.form("from"))),
            CommonPatterns.lastChildPhrase.form("out")
          ).markAs("Particle").includeIntoReport(ReportingKind.Hover)).
        withDependent("obj", N.before("Particle")).
        message("You don’t usually 'bring' things $Particle; did you mean 'take'?").
        correct(changeVerbLemma("take"))
    );
  }

  /**
   * A word after "well", possibly past a hyphen with no space, is changed into its VBD form.
   * "well-suiting the needs" becomes "well-suited to the needs". Noun "well" and "river and well"
   * are skipped.
   */
  private static NodePattern wellSuitting() {
    // "being" is excluded. A gerund followed by an object or oblique not led by a preposition also
    // gets " to".
    NodePattern ing = N.pos("VBG").noForm("being").
      andOr(N.withDependent("obj|obl", N.afterHead()).andNot(N.directlyBefore(N.pos("IN"))).
              correct(inflect("VBD").join(NodeCorrector.insertAfter(" to"))),
            N.correct(inflect("VBD")));
    // Accepted only if the tagger reads the "able" to "ed" form as VBD. "suitable" gives "suited",
    // which then replaces "suitable".
    NodePattern able = N.form(".*able").
      and(node -> node.tree().treeSupport().tagToken(node.form().replace("able", "ed")).hasPos("VBD")).
      correct(NodeCorrector.regexReplace("able", "ed"));
    // "river and well" keeps "well" as a noun.
    return N.form("well").noPos("NN").andNot(N.inFormSequence(2, "river", "and|or", "well")).
      includeIntoReport().
      and(beforeSkipping(noSpaceHyphen.includeIntoReport(), NodePattern.or(ing, able).includeIntoReport())).
      message("Use past participles in compound adjectives with the word 'well'");
  }

  /**
   * Predicative "little" of a thing, or "little" after a grading adverb, becomes "small". "small"
   * before a person or kinship noun becomes "little".
   */
  private static NodePattern littleSmall() {
    // Only inanimate nouns count, so "the child is little" is not flagged.
    NodePattern thing = Animacy.inanimate.pattern;
    // "too little, too late" and "as little as" are excluded: after "too" or "as", the same word
    // must not come next, even after a comma.
    NodePattern little =
      N.form("little").andOr(
        EnglishTreePatterns.adjInPredicativePosition.noHeadRelation("amod").
          andOr(
            N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", thing),
            N.withHead("acl:relcl", thing)).
          andNot(N.directlyAfter(N.form("too|as").markAs("Advmod")).
            directlyBefore(skipForward(comma, N.sameWordAs("Advmod")))).
          message("'Little' is usually used before nouns. Did you mean 'small'?"),
        N.withDependent("advmod", N.form("quite|rather|very").markAs("Adv").
          includeIntoReport(ReportingKind.Hover)).
          withHead("amod", thing.andNot(possiblyUncountableForm)).
          message("Use 'small' with grading adverbs like '$Adv'")
      );
    // "small" must be an adjective modifier of one of the listed person nouns or of a kinship
    // noun, as in "small brother".
    NodePattern small = N.form("small").withHead("amod",
      NodePattern.or(
        N.lemma("woman|girl(friend)?|dudette|lady|princess|" +
          "man|boy(friend)?|dude|guy|(lord|prince)(ling)?|artist|doctor|musician|reader|hitchhiker|director|president|driver|producer|" +
          "extremist|refugee|farmer|postman|soldier|student|teacher|admin(istrator)?|" +
          "professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|" +
          "writer|painter|blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|" +
          "worker|researcher|careerist|" +
          "governor|warden|principal|harbormaster|conductor|rector|" +
          "officer|captain|foreman|superintendent|senior|official|" +
          "nurse|midwife|secretary|" +
          "master|bachelor|associate"),
        kindredRelation)).
      message("'Small' usually refers to physical size. Did you mean 'little'?");
    // The two directions carry opposite corrections but share this one alternative, so both report
    // under the same rule.
    return NodePattern.or(little.correct(replace("small")), small.correct(replace("little")));
  }

  private static NodePattern veryReally() {
    // "very" right before a verb in a verbal clause gets "really" or "very much". Adjectives,
    // participles, nouns and words that may be adjectives are skipped, as is a base verb under a
    // copula or auxiliary reached through xcomp.
    return N.form("very").directlyBefore(
      verbalClause.noPos("JJ|VBN|NN")
        .andNot(N.inLocalTree().potentialPos("JJ"))
        .andNot(skipUp("xcomp", N.withDependent("cop|aux|aux:pass")).pos("VB"))
    ).correct(NodeCorrector.replace("really"))
      .correct(NodeCorrector.insertAfter(" much"))
      .message("Use 'really' or 'very much' to modify a verb");
  }

  /**
   * "work" meaning a post becomes "job", "works" with a determiner-like modifier becomes "jobs",
   * and "before job" or "after job" becomes "work".
   */
  private static NodePattern workJob() {
    // The object of "find", "get" or "quit", the oblique of "look" or "apply", or a copular root
    // with "a" or "an" (and no "by" phrase) all count. "works of", "work in progress" and its
    // hyphenated form are excluded.
    NodePattern jobCondition =
      NodePattern.or(N.withHead("obl", N.lemma("look|apply")).afterHead(),
        N.withHead("obj", N.lemma("find|get|lose|change|quit|give|offer|land|take|leave")).afterHead(),
        ROOT.withDependent("cop", N.pos("VB[PZ]")).withDependent("det", N.form("an?")).
          noDependents("nmod", byPP)).
      andNot(N.inFormSequence(0, "works?", "of")).
      andNot(N.inFormSequence(0, "works?", "in", "progress")).
      andNot(N.inFormSequence(0, "works?",  "-", "in", "-", "progress"));
    // The first branch also attaches a corrector to an "a" or "an" dependent of "work".
    return NodePattern.or(
      N.form("work").and(jobCondition).correct(NodeCorrector.replace("job")).
        withDependent("det", N.form("an?").correct(NodeCorrector.replace(""))).
        message("Did you mean 'job' (a specific role, position)?"),
      N.form("works").onlyPos("NNS").and(jobCondition).
        andOr(
          N.withDependent("amod", N.pos("DT").noForm("such")).correct(NodeCorrector.replace("jobs")).message("Did you mean 'jobs' (specific roles, positions)?"),
          N.noDependents(N.beforeHead()).and(typoReplacement("work"))),
      N.inFormSequence(1, "before|after", "job").correct(NodeCorrector.replace("work")).and(typoReplacement("work"))
    );
  }

  /**
   * "beside" where "in addition to" is meant becomes "besides". "besides" with placement verbs,
   * reflexives ("beside oneself"), "pale beside", "besides each other" and "besides the point"
   * becomes "beside".
   */
  private static NodePattern besideBesides() {
    // Verbs that take a location, so "beside" with them keeps its "next to" sense.
    NodePattern actionWithLocation = N.lemma(
      "sit|stand|lie|lean|hunch|kneel|crouch|" +
        "put|place|lay|locate|position|bury|leave|step|stomp|park|stack|" +
        "go|walk|drive|sleep|live|work|store|expand|run"
    );
    // Both forms are marked so that position checks, such as an object before "Beside", can refer
    // to them.
    return NodePattern.or(
      N.form("beside").markAs("Beside").andOr(
        N.withHeadRelation("advmod").andNot(N.withHead(actionWithLocation)),
        N.withHead("mark", N.withHeadRelation("advcl")),
        N.withHead("case", N.andOr(
          N.withHead("obl", N.andNot(N.noDependents("expl").withDependent("nsubj", N.afterHead()))).beforeHead(),
          TreeMigration.revise("try deleting", N.withHead("obl",
            verbalClause.andNot(actionWithLocation).withDependent("obj", N.before("Beside").withDependent("det|amod", N.beforeHead())))
          ),
          N.withHead("nmod", N.withHeadRelation("obj").before("Beside").withDependent("det|amod",
                                                                                           N.beforeHead())),
          N.withHeadRelation("nmod").directlyBefore(comma).beforeHead(),
          N.withHead("nmod", N.withDependent("nummod").withDependent("acl:relcl")))
        )
      ).correct(replace("besides")).message("Did you mean 'besides' ('in addition to', 'apart from')?"),
      N.form("besides").markAs("Besides").andOr(
        N.directlyBefore(N.form(".+(self|selves)")),
        N.directlyAfter(N.lemma("pale").potentialPos("VB.*")),
        N.inFormSequence(0, "besides", "each", "other"),
        N.inFormSequence(0, "besides", "the", "point"),
        N.withHead("advmod|obl", actionWithLocation).noDependents(".*").afterHead(),
        N.withHead("case", N.afterHead().noDependents("punct").andOr(
          N.noLemma("one|few").withHead("nmod", N.beforeHead().withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?").
                                                     andNot(withContrastMarker)).
                               andNot(N.withDependent("nmod:poss").withHead(
                                 N.withDependent("det", NodePattern.
                                                          or(N.form("all|any|no|every|each|some|both"), demonstratives)))),
          N.withHead("obl", verbalClause.andOr(
            actionWithLocation.noDependents("obj", withContrastMarker),
            N.pos("VBN").withDependent("aux:pass"),
            N.pos("VBG").withDependent("aux")))
        ))
      ).correct(replace("beside")).message("Did you mean 'beside' ('next to')?")
    );
  }

  /**
   * "remember" with a bare pronoun object plus "of", a wh-clause or a marked complement becomes
   * "remind". With an xcomp, an extra edit deletes the marked object.
   */
  private static NodePattern rememberRemind() {
    return N.lemma("remember").withDependent("i?obj", N.markAs("IObj").noDependents(".*")).
      andOr(N.withDependent("obl", N.withDependent("case", N.form("of"))),
            TreeMigration.revise("tree-en", N.withDependent("advcl", N.withDependent("mark", Questions.whWord))),
            N.withDependent("obj", Questions.whWord.withDependent("advcl:relcl")),
            N.withDependent("[xc]comp", N.withDependent("mark"))).
      correct(changeVerbLemma("remind")).
      andOptionally(N.withDependent("xcomp").correct(NodeCorrector.replace(NodePointer.marked("IObj"), ""))).
      message("Did you mean 'remind'?");
  }

  private static NodePattern whileWhen() {
    // Activities that last, so a past simple of one of these verbs is the longer event in a
    // "while" clause.
    NodePattern continuousAction = N.lemma(
      "go|walk|drive|sleep|live|work|store|expand|run|" +
        "study|practice|research|prepare|" +
        "clean|pack|" +
        "paint|play|" +
        "fix|repair|install|" +
        "download|upload|keep|save|watch|avoid|recommend|" +
        "learn|store|" +
        "sit|stand|lie|lean|hunch|kneel|crouch"
    );
    return N.form("while").markAs("While").
      withHead("mark",
        N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.beforeHead()).
          andOr(
            N.pos("NN.*|CD").withHead("advcl", continuousAction.pos("VBD").noDependents("aux")),
            singleActionInThePast.withHead("advcl", N.pos("VBG").withDependent("aux", N.form("was|were")))
          )
      ).and(typoReplacement("when"));
  }

  private static NodePattern atAl() {
    // "Smith, at al." becomes "et al." after a capitalized word. After a lowercase word, "al"
    // becomes "all".
    return N.form("at").directlyBefore(N.form("al").directlyBefore(dot)).
      andOr(afterSkipping(comma, capitalized).
              correct(replace("et")).message("Did you mean an abbreviation for 'et alii'?"),
            N.directlyAfter(lowerCase).correct(NodeCorrector.replace(NodePointer.neighbor(1), "all")).
              message("Did you mean 'at all'?"))
      .reportEverythingTouched();
  }

  /**
   * "apart of" after an XApart verb gets "apart from". Before a clause, or as a copular root, it
   * gets "a part of". Otherwise both are offered. "a part" that matches aPart is replaced from "a"
   * through "part" by "apart".
   */
  private static NodePattern aPart() {
    return NodePattern.or(
      N.form("apart").directlyBefore(N.form("of")).andOr(
        N.withHead("advmod", XApart).afterHead().correct(NodeCorrector.replace(NodePointer.neighbor(1), "from")).
          message("Did you mean 'apart from'?"),
        NodePattern.or(N.withPhraseEnd(N.directlyBefore(clause)),
                       ROOT.withDependent("cop", N.afterHead())).
          correct(NodeCorrector.replace("a part")).message("Did you mean 'a part of'?"),
        N.correct(NodeCorrector.replace("a part")).correct(NodeCorrector.replace(NodePointer.neighbor(1), "from")).
          message("Did you mean 'a part of' or 'apart from'?")
      ),
      aPart.correct(NodeCorrector.
        replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "apart")).
        message("Did you mean 'apart'?")
    ).reportEverythingTouched();
  }
}
