/*
 * Defines shared English dependency-tree patterns and helpers for grammar rules. Most of it is
 * static NodePattern constants, built from regular expressions over forms, lemmas, POS tags and
 * dependency relations and combined with or, and, andOr and andNot. Several constants build on one
 * another, for example clause on verbalClause and subject on duplicateVerbParsedAsSubj. The static
 * methods find parts of a predicate: its subject, its first copula or auxiliary, and its negation.
 * They also rank candidate hosts for a relative clause. Correction helpers turn a NodeMatch into
 * NodeCorrectors that replace a nominal phrase with article, possessive and number agreement,
 * remove a span along with its commas or parentheses, remove a negation, or insert a missing word.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseReplacement;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.Tree;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.haveSameLemma;
import static ai.grazie.rules.common.CommonPatterns.inAllCapitalizedSentence;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Holds only static members. Java initializes static fields in textual order, so a pattern
 * constant that referred to one declared below it would see null; methods run after initialization
 * and may use any of them.
 */
@SuppressWarnings("NullableProblems")
class EnglishTreePatterns {
  // subject as dependency
  static final String subjectRelations = "nsubj(:pass|:outer)?|csubj(:pass)?";
  static final NodePattern severalSubjects = severalDependents(subjectRelations).trace("severalSubjects");
  
  /**
   * Adds expl, so an expletive such as "there" in "there is" counts as filling the subject slot.
   */
  static final String subjectOrExpl = subjectRelations + "|expl";

  /**
   * Used by imperativeVB: a verb with neither a subject nor an expletive dependent is a candidate
   * imperative.
   */
  static final NodePattern withoutSubject = NodePattern.N.noDependents(subjectOrExpl);

  /**
   * The alternatives match "cop", "aux" and "aux:pass" exactly.
   */
  static final String copAuxRelations = "cop|aux|aux:pass";

  static final NodePattern baseAux =
    N.lemma("do|shall|will|must|may|might|can|should")
      .noLemma("have")
      .noLemmaCaseSensitive("May"); // "May" is a month name, not a modal verb

  static final NodePattern pronounToPlaceBeforeParticle =
    N.pos("PRP").noDependents().noForm("all");

  /**
   * Used only inside verbalClause, to recognise a noun root whose dependents are all nominal
   * modifiers.
   */
  static final String nominalDependents = "nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case";
  /**
   * "VB[^G]?" accepts VB, VBD, VBN, VBP and VBZ but not VBG. A gerund counts only when it has an
   * aux dependent, as in "is running". Nodes attached as amod, cop or aux are excluded. So is a
   * root tagged NN, NNS, NNP or NNPS whose only dependents are punctuation or nominalDependents.
   */
  static final NodePattern verbalClause = or(N.pos("VB[^G]?"), N.pos("VBG").withDependent("aux"))
                                            .noHeadRelation("amod|cop|aux(:pass)?")
                                            .andNot(ROOT.pos("NNP?S?").withOnlyDependents(or(PUNCT, N.withHeadRelation(nominalDependents))));

  /**
   * Widens verbalClause to nominal and adjectival predicates: "She is a doctor" counts through its
   * cop dependent, and any node with a subject dependent counts as well.
   */
  static final NodePattern clause = or(verbalClause, N.withDependent(copAuxRelations), N.withDependent(subjectRelations));

  // a noun with its own arguments attached as an adverbial clause of a verbal clause
  static final NodePattern argumentParsedAsAdvcl =
    N.withHead("advcl", verbalClause).onlyPos("NN.*").withDependent("i?obj|obl.*").andNot(clause)
    .trace("argumentParsedAsAdvcl");

  // a passive "be" clause attached as advcl right after a subjectless object or oblique
  static final NodePattern misparsedPassiveAcl =
    N.afterHead().withHeadRelation("advcl")
    .withDependent("aux:pass", N.form("be"))
    .withPrevSibling(N.withHead("i?obj|obl", N.afterHead()).noDependents(subjectOrExpl));

  /**
   * Case-sensitive: "API" and "UK" match, while "A", "Api" and the five-letter "HTTPS" do not.
   */
  static final NodePattern abbreviation = N.formCaseSensitive("[A-Z]{2,4}");

  static final NodePattern quote = N.form("\"");

  static final NodePattern noSpaceColon = CommonPatterns.colon.noSpaceAround();

  static final NodePattern anyPunct = N.withHeadRelation("punct");

  static final NodePattern compound = N.withHeadRelation("compound");

  static final NodePattern wordSlashWord = N.inFormSequence(2, new String[]{"[a-z0-9]+", "/", "[a-z0-9]+"});

  /**
   * Lists the same four apostrophe characters as the bracket classes in apostropheS, onlyApos and
   * contractedNot; a character added here must also be added to those regexes.
   */
  static final String APOSTROPHES = "'’`‘";

  static final NodePattern apostropheS = N.form("['’`‘]s");

  static final NodePattern letS =
    N.inFormSequence(0, new String[]{"let", "['’`‘]s"}).noSpaceAfter();
  
  static final NodePattern letUs =
    N.inFormSequence(0, new String[]{"let", "us"});

  // "it's" used where the possessive "its" is expected
  static final NodePattern itsConfusion =
    EnglishTreePatterns.apostropheS.markAs("AposS")
      .directlyAfter(N.form("it").markAs("It"))
        .withHead("cop", N.pos("NN.*")
                           .andOr(N.withDependent("cop", not(N.alreadyMarkedAs("AposS"))),
                                  N.withDependent("amod", N.form("own").directlyAfter("AposS")),
                                  N.withHead("ccomp", N.lemma("be")).withPhraseStart(N.directlyBefore("AposS")),
                                  N.withHead("ccomp", N.pos("VBG").withHeadRelation("advcl")),
                                  N.withHeadRelation("conj").withPrevSibling(
                                    N.afterHead().andOr(
                                      N.withHeadRelation("i?obj|obl"),
                                      N.withDependent("i?obj|obl", N.afterHead()))).noDependents(".*", N.before("It").noHeadRelation("cc")),
                                  N.withDependent("parataxis|acl",
                                                  N.directlyAfterHead().andOr(N.pos("VBZ"),
                                                                              N.pos("VBD").noDependents("obl.*", N.withDependent("case")))),
                                  N.withHeadRelation("acl:relcl").directlyAfter("AposS"),
                                  N.beforeHead()
                                    .withHead("parataxis", N.noDependents(subjectOrExpl)),
                                  N.withDependent("mark|cc", N.form("as").andOr(N.directlyAfter(N.pos("JJ|RB")),
                                                                                N.withDependent("fixed", N.form("as").directlyBefore("It")))),
                                  N.withDependent("mark", N.markAs("Mark")).and(custom((node, match) -> {
                                    // "Mark" is bound by the withDependent("mark",
                                    // N.markAs("Mark")) step just before this check, so it must
                                    // stay after that step. The mark's form selects a valence
                                    // pattern that is tested on the head of the noun, and
                                    // returning null rejects the whole match.
                                    String markForm = match.getMarkedNode("Mark").form();
                                    return EnglishValences.mayHaveArgument(markForm).matches(node.head()) ? match : null;
                                  })))
                           .noDependents("det|nmod:poss", not(N.alreadyMarkedAs("It")))
                           .noDependents("advmod", N.after("AposS")));

  /**
   * Holds the same characters as the class in onlyQuotes and withOnlyQuote, kept as a string for
   * character-level checks.
   */
  static final String QUOTES = "\"“”";

  static final NodePattern onlyQuotes = N.form("[\"“”]");

  /**
   * Accepts any token containing a straight or curly double quote, such as "\"Hello", except the
   * exact two-character token of a quote followed by ")".
   */
  static final NodePattern withOnlyQuote = N.form(".*[\"“”].*").noForm("\"\\)");

  static final NodePattern onlyApos = N.form("['’`‘]");

  /**
   * The union of onlyApos and onlyQuotes as a single-token regex.
   */
  static final NodePattern aposOrQuote = N.form("['’`‘\"“”]");
  /**
   * Matches the token right before an apostrophe or quote that is glued to it with no space in
   * between.
   */
  static final NodePattern beforeAposOrQuote = N.directlyBefore(aposOrQuote.noSpaceBefore());
  static final NodePattern afterAposOrQuote = N.directlyAfter(aposOrQuote.noSpaceAfter());

  /**
   * Two pairs separated by a space: curly double quotes, then curly single quotes.
   */
  static final Quotes quotes = new Quotes("“” ‘’");

  static final NodePattern phraseInApostrophes =
    N.inPhrase(N.withPhraseStart(skipBack(N.form("\\{"), onlyApos)).withPhraseEnd(onlyApos));

  /**
   * Accepts an ellipsis or any single apostrophe or quote token; possiblyImperativeVB uses it to
   * treat a verb right after a quote like a sentence-initial one.
   */
  static final NodePattern quotations = or(CommonPatterns.ellipsis, N.form("['’`‘\"“”]"));

  static final NodePattern contractedNot = N.form("n['’`‘]t");

  static final NodePattern startsWithApostrophe = N.form("['’`‘].*");

  /**
   * Accepts four-digit tokens from 1000 to 3999, so "2024" matches but "999" and "4000" do not.
   * The year must have no conj dependent, so the first year of "2019 and 2020" is excluded.
   */
  static final NodePattern singleYearCD = N.pos("CD").form("[123][0-9]{3}").noDependents("conj");

  static final NodePattern rootAfterPlease = ROOT.directlyAfter(N.form("please"));

  static final NodePattern aBit = N.inFormSequence(1, new String[]{"a", "bit"});

  /**
   * A preposition attached as case right after a letter word that the tagger left without any POS.
   */
  static final NodePattern caseAfterUnknown = N.withHeadRelation("case").pos("IN").directlyAfter(letterWord.noPos());

  /**
   * Matches "11th", "12th", "21st", "22nd", "3d", "3rd" and "104th". "3D" is excluded when written
   * exactly so, unless the sentence is all capitals, where it stays a candidate.
   */
  static final NodePattern ordinalWithSuffix =
    N.form("1\\dth|\\d*(1st|2nd|3r?d|[04-9]th)").andNot(N.formCaseSensitive("3D").andNot(inAllCapitalizedSentence));

  private static final NodePattern subjunctiveLexicalHead =
    N.lemma("advise|insist(ent)?|propose|recommend|suggest|demand|require|ask|intend|order|regret|urge|desire|prefer|request|wish|stipulate|include|imperative");
  /**
   * Covers a ccomp or xcomp clause under one of the lexical heads, or a clause that follows such a
   * head as a sibling. "whether" clauses are excluded, since they are questions rather than
   * mandates.
   */
  static final NodePattern subjunctiveExpected =
    or(N.withHead("[cx]comp", subjunctiveLexicalHead), N.withPrevSibling(subjunctiveLexicalHead))
    .noDependents("mark", N.lemma("whether"));

  /**
   * A clause introduced by "whether", "lest" or "that" qualifies only when it is not itself a
   * ccomp. Clauses attached to the lemma "condition" also qualify.
   */
  static final NodePattern subjunctivePossible = CommonPatterns.possiblyConj(
    or(
      N.withDependent("mark", N.lemma("whether|lest|that")).andNot(N.withHead("ccomp", N)),
      N.withHead("acl:relcl|acl", N.lemma("condition")),
      N.withHeadRelation("parataxis").withPrevSibling(N.lemma("condition")), // conditionals
      subjunctiveExpected
    )
  );

  /**
   * In "suggest that he be informed", "be" is aux:pass of a subjunctive-possible clause. In "that
   * he will be informed", "will" is an aux before "Be", so noDependents rejects the head.
   */
  static final NodePattern subjunctiveBe =
    N.form("be").markAs("Be").withHead("cop|aux:pass", subjunctivePossible.noDependents(copAuxRelations, N.before("Be")));

  /**
   * A capitalized token that has no POS tag at all, typically an unknown name.
   */
  static final NodePattern capitalizedUnknown = not(N.pos(".*")).and(capitalized);

  static final NodePattern demonstratives = N.form("this|these|that|those");

  static final NodePattern thankYou = N.inFormSequence(0, new String[]{"thank", "you"});

  /**
   * Alternatives: "let's" and "let us". Then "imagine" with an object or clausal complement, no
   * subject, and not a conj of a VB or VBP. Then a verb with a "please" discourse dependent, and a
   * verb right after "better". Then "Everyone sit down", with an everyone-type subject before the
   * verb and no advmod. Then "take care", "stay safe" and "thank you", unless their head has a
   * subject other than "you".
   */
  static final NodePattern imperativePossible = or(
    letS,
    letUs,
    N.pos("VB").andOr(
      N.form("imagine").withDependent("obj|ccomp").noDependents(subjectRelations)
        .andNot(N.withHead("conj", N.pos("VBP?"))),
      N.withDependent("discourse", N.lemma("please")),
      N.directlyAfter(N.form("better")),
      N.markAs("Verb").withDependent("nsubj", N.before("Verb").form("(every|any)(one|body)")).noDependents("advmod"),
      or(
        N.form("take").directlyBefore(N.form("care")),
        N.form("stay").directlyBefore(N.form("safe")),
        thankYou).
        andNot(N.withHead(N.withDependent(subjectRelations, N.noForm("you")))))
  );
  
  /**
   * Relations that attach a clause, as opposed to the noun-phrase slots listed in nominalHeads
   * below.
   */
  static final String clausalRelations = "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis";
  static final String nominalHeads = "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound";

  /**
   * Accepts "is easy", where the adjective has a copula and a lemma other than "exist". It also
   * accepts "made it easy", where the adjective has no mark, is the xcomp of a verbal clause, and
   * follows that head. That verbal clause must itself fill no nominal slot and have no cop or aux
   * dependent.
   */
  static final NodePattern adjInPredicativePosition =
    N.pos("JJ")
      .andOr(N.withDependent("cop").noLemma("exist"),
             N.noDependents("mark").withHead("xcomp", verbalClause.noHeadRelation(nominalHeads).noDependents(copAuxRelations)).afterHead());

  static final NodePattern notOnly = TreeMigration.revise("single token cannot", N.inFormSequence(0, new String[]{"(can)?not", "only"}));

  /**
   * Excludes the "not" of "not only" and "cannot only", so that correlative construction is not
   * treated as a negated predicate.
   */
  static final NodePattern negation =
          N.lemma("not").andNot(notOnly);

  /**
   * advmod covers ordinary "not"; cc:preconj covers "not" parsed as the first half of a
   * correlative pair.
   */
  static final NodePattern negated = N.withDependent("advmod|cc:preconj", negation);

  static final NodePattern typeSynonyms = N.lemma("sort|kind|type");

  /**
   * Only the singular NN reading, as in "kind of"; "kinds" (NNS) is not matched.
   */
  static final NodePattern kinda =
    typeSynonyms.pos("NN");

  static final NodePattern number = or(N.potentialPos("CD"), withNumberLikeForm);

  /**
   * The alternation matches one-word forms such as "someone", "anybody", "everyone" and "nobody".
   */
  static final NodePattern someAnyEveryNoAnimate = N.form("(some|any|every|no)(one|body)");

  static final NodePattern someAnyEveryNoThing = N.form("(some|any|every|no)thing");

  static final NodePattern someAnyEveryNoX = or(someAnyEveryNoThing, someAnyEveryNoAnimate);

  // "no one", "every body": the animate pronoun written as two words
  static final NodePattern someAnyEveryNoAnimateSeparate = N.form("one|body").withDependent("det", N.form("some|any|every|no"));

  // "a good one" after a copula
  static final NodePattern copAdjOne = N.form("one").withDependent("cop").withDependent("amod");

  // tools and services named as places: "in GitHub", "on Slack"
  static final NodePattern namedITPlace = N.form("github|gitlab|bitbucket|slack|jira|confluence|youtrack|teams|zoom|discord|trello|notion");

  // "Figure 3 shows": a numbered subject noun tagged as a verb, with the number attached to it
  static final NodePattern numberedSubjectNounMisparsedAsVerb = N.pos("VB.*").capitalized()
    .withDependent("nummod", N.directlyAfterHead().potentialPos("CD"));

  // a word with a "by" prepositional dependent
  static final NodePattern byPP = N.withDependent("case", N.form("by"));

  /**
   * Matched by form rather than lemma, so "builds" and "built" fall outside the pattern.
   */
  static final NodePattern build = N.form("build");

  /**
   * Lemmas that unlikelyToBeNoun treats as rarely nouns even when tagged as such. Membership is
   * exact lemma equality through Set.of, which also rejects duplicate entries at class load.
   */
  static final Set<String> unlikelyToBeNounLemmas = Set.of(
    "have",
    "know",
    "blink",
    "true",
    "use", "access", "need", "surprise", "go", "expose", "find", "scare", "keep", "take", "test", "make", "try", "sit", "mention", "give", "hurt", "join", "separate",
    "kill", "get",
    "switch",
    "feel", "want", "easy", "wrong", "popular"
  );
  
  /**
   * "love" counts only when it has an obj dependent, as in "love it", since the bare lemma is a
   * common noun.
   */
  static final NodePattern unlikelyToBeNoun = or(
    N.lemma(unlikelyToBeNounLemmas),
    build,
    N.lemma("love").withDependent("obj")
  );

  /**
   * One or more characters from: hyphen-minus, en dash, em dash, horizontal bar.
   */
  static final NodePattern dashes = N.form("[-–—―]+");

  static final NodePattern withToMark = N.withDependent("mark", N.form("to"));

  private static final NodePattern allowedInCapitalizedSentence =
    or(PUNCT, not(letterWord), capitalized, N.pos("DT|IN"));

  /**
   * The whole tree must have at most 10 nodes, and every node must be punctuation, a non-letter
   * token, a capitalized word, or a DT or IN word. "The Art of War" passes this way; an 11-node
   * sentence fails on its size alone.
   */
  static final NodePattern inShortCapitalizedSentence =
    custom(n -> n.tree().nodes().size() <= 10 && n.tree().nodes().stream().allMatch(allowedInCapitalizedSentence::matches));

  /**
   * Includes "y", which can sound like a vowel.
   */
  static final String possiblyVowelLetters = "aeiouy";

  static final NodePattern verbOrPluralCompoundToleratingHead =
    N.lemma(
      "function|module|command|signature|method|buffer"
    );

  static final NodePattern verbAsCompoundToleratingHead =
    or(
      N.lemma("bet|phase|stage|link|directive|box|code|operation|laser|character|task|timeout|action|statement|flag|option|screen|symbol"),
      verbOrPluralCompoundToleratingHead
    );

  /**
   * "t?here" matches both "here" and "there".
   */
  static final NodePattern tHere = N.form("t?here");

  /**
   * In "There is a cat", "cat" is the nsubj of the root "is", which has the expletive "there".
   */
  static final NodePattern isSubjectOfExpl =
    N.withHead("nsubj", ROOT.withDependent("expl", tHere));

  // a "for ... -ing" adverbial clause whose subject directly precedes it
  static final NodePattern misparsedObl =
    N.pos("VBG").withHeadRelation("advcl")
     .withDependent("mark", N.form("for")).withDependent("nsubj", N.directlyBeforeHead());

  /**
   * An object whose head is a root noun that is not verb-tagged and not a clause, or a verb that
   * could also be a noun and has a "by" mark; both heads suggest a misparse.
   */
  static final NodePattern objOnNonVerb =
    N.withHead("obj", or(ROOT.pos("NNP?").noPos("VB.*").andNot(clause),
                             N.pos("VB.*").potentialPos("NN.*").withDependent("mark", N.form("by"))));

  static final NodePattern nmodWithoutCase = N.withHeadRelation("nmod").noDependents("case|mark");

  /**
   * Forms that the tagger may read only as verbs; the optional endings also cover third-person and
   * plural spellings such as "merges" and "deletes".
   */
  static final NodePattern verbsMissingNounPosTags =
    N.form("reload|refactor|lynch(es)?|redeem|munch(es)?|effs?|merges?|remain|vex|do|reparses?|suspend|reprogram|renames?|reinforces?|undersign" +
           "|dereferences?|mocks?|awaits?|excludes?|includes?|terraform|preorders?|compute|wanders?|deletes?|overwhelm");
  
  static final NodePattern verbsMissingAdjPosTags = N.form("wrong");

  static final NodePattern sentenceBoundary =
    dot;

  static final NodePattern withThatMark = N.withDependent("mark", N.form("that"));

  static final NodePattern withModal = N.withDependent("aux", N.pos("MD"));

  /**
   * Used by changeVerbLemma: a token that passes both the VBN and the VBD checks and has no
   * auxiliary is read as past tense, so its VBN mapping is dropped.
   */
  private static final NodePattern nonVbn = N.pos("VBN").pos("VBD").noDependents("aux.*");

  /**
   * "do", "does" or "did" attached as aux of a base-form verb, as in "does not go"; removeNegation
   * relies on it to re-inflect the main verb.
   */
  static final NodePattern auxDo = N.form("did|does|do").withHead("aux", N.pos("VB"));

  static final NodePattern aFew = N.inFormSequence(1, new String[]{"a", "few"});

  static final NodePattern manyFewSeveral = N.form("many|few|several");

  /**
   * Excludes "to" infinitives, which are also subjectless VB forms.
   */
  static final NodePattern imperativeVB = N.pos("VB").and(withoutSubject).noDependents("mark", N.form("to"));

  static final NodePattern unlikelyToBeVerb = N.form("war|keyboard|blues?|difference|people|tasks?|details?|full|brave");

  /**
   * Any token that could be VB, when it comes first in the sentence or right after a quote or
   * ellipsis, except nouns such as "people" or "details".
   */
  static final NodePattern possiblyImperativeVB = N.potentialPos("VB").andOr(firstWord, N.directlyAfter(quotations)).andNot(unlikelyToBeVerb);

  static final NodePattern etAl = N.inFormSequence(0, new String[]{"et", "al"});

  static final NodePattern vbAposS =
    N.pos("VB").noSpaceAfter().and(beforeSkipping(contractedNot.noSpaceAfter(), apostropheS));

  /**
   * Selects tokens whose head relation is the literal label "<unk>", which the parser gives when
   * it found no relation.
   */
  static final NodePattern localUnk = N.withHeadRelation("<unk>");

  /**
   * Builds a fresh pattern on each call. The marked node either has a "there" or "here" expl or
   * advmod dependent before it, or is itself "there" or "here" with a copula after it.
   */
  static NodePattern withSyntacticExpletive() {
    return N.markAs("ExpletiveHead").and(or(N.withDependent("expl|advmod", tHere.before("ExpletiveHead")),
                                            tHere.withDependent("cop", N.after("ExpletiveHead"))));
  }

  /**
   * Returns the first cop or aux dependent, or null when there is none.
   */
  @Nullable
  static Node findFirstCopAux(@NotNull Node predicate) {
    return copAuxDependents(predicate).findFirst().orElse(null);
  }

  /**
   * With an outer subject, takes the first mark after that subject and returns the first copula or
   * auxiliary after the mark. This skips auxiliaries that belong to the outer part of the clause.
   * If such a mark exists but nothing follows it, the result is null with no fallback; only when
   * there is no outer subject or no such mark does it use findFirstCopAux.
   */
  @Nullable
  static Node findFirstCopAuxInner(@NotNull Node predicate) {
    Node outerSubj = predicate.findSingleDependent("nsubj:outer");
    if (outerSubj != null) {
      Optional<Node> mark = StreamEx.of(predicate.findDependents("mark")).findFirst(m -> m.isAfter(outerSubj));
      if (mark.isPresent()) {
        return copAuxDependents(predicate).findFirst(d -> d.isAfter(mark.get())).orElse(null);
      }
    }
    return findFirstCopAux(predicate);
  }

  static StreamEx<Node> copAuxDependents(@NotNull Node predicate) {
    // Prefix tests, so aux:pass and any other relation beginning with "cop" or "aux" also pass.
    return StreamEx.of(predicate.allDependents()).filter(d -> d.headRelation().startsWith("cop") || d.headRelation().startsWith("aux"));
  }

  /**
   * "one of" that is not the subject, excluding "only one of" and "not one of"; these phrases are
   * never offered as relative-clause hosts.
   */
  private static final NodePattern oneOf = N.inFormSequence(0, new String[]{"one", "of"}).noDependents("amod", N.form("only")).noDependents("advmod", N.form("not")).noHeadRelation("nsubj.*");

  /**
   * "who", "whose" and "whom" make the host animate. The walk starts at the first non-punctuation
   * token before the relativizer if it can host a clause, and otherwise at the clause's head. From
   * each node it moves to the previous sibling or up to the head, stops at null or at the
   * relativizer, and returns the hosts found, nearest first. Animate hosts must agree with the
   * number of the clause's finite verb.
   */
  static List<Node> findRelativeClauseHostCandidates(Node relativizer, Node relClause) {
    boolean animate = relativizer.hasForm("who|whose|whom");
    Node noun = StreamEx.of(relativizer.back().skip(1)).dropWhile(PUNCT::matches).findFirst().filter(EnglishTreePatterns.canHostRelativeClause::matches).orElse(relClause.head());
    Number verbNumber = Number.verbNumber(findFiniteVerb(relClause));
    return StreamEx.iterate(noun, Objects::nonNull, n -> EnglishTreePatterns.prevSiblingCanBeRelativeHost.matches(n) ? n.prevSibling() : n.head())
                   .takeWhile(n -> n.isBefore(relativizer))
                   .filter(n -> EnglishTreePatterns.canHostRelativeClause.matches(n) && !EnglishTreePatterns.oneOf.matches(n) && (!animate || canBeAnimate(n, verbNumber)))
                   .toList();
  }

  /**
   * Moving to the previous sibling is allowed only when that sibling follows its head and is not
   * punctuation or a particle. The move is also refused when the phrase starts with punctuation or
   * when the node is a conjoined clause.
   */
  private static final NodePattern prevSiblingCanBeRelativeHost = N.withPrevSibling(N.afterHead().noHeadRelation("punct|compound:prt"))
    .andNot(N.withPhraseStart(PUNCT))
    .andNot(clause.withHeadRelation("conj"));


  /**
   * Group nouns pass unless the verb is singular, so "the team, who are" passes and "the team, who
   * is" fails. Any other host passes unless its animacy is known to be inanimate.
   */
  private static boolean canBeAnimate(Node host, Number verbNumber) {
    if (Semantics.anyGroup.matches(host)) {
      return verbNumber != Number.singular;
    }
    return Semantics.animacy(host) != Semantics.Animacy.inanimate;
  }

  /**
   * Nouns, determiners and numbers other than "this" can host, along with capitalizedUnknown. A
   * sentence-initial capitalized NNP that could be a verb and has an object is excluded, being
   * likely an imperative verb.
   */
  private static final NodePattern canHostRelativeClause = or(N.pos("NN.*|DT|CD").noForm("this")
                                                                              .andNot(firstWord.pos("NNP").and(capitalized).potentialPos("VB").withDependent("obj")),
                                                             capitalizedUnknown);

  // a verb parsed as the subject of an identical verb right after it
  static final NodePattern duplicateVerbParsedAsSubj =
    N.directlyBeforeHead().markAs("DuplicateSubj")
      .withHead(subjectRelations, N.pos("VB.*")
        .withDependent(subjectRelations, N.directlyBefore("DuplicateSubj"))
        .and(pred -> haveSameLemma(pred.neighbor(-1), pred)));

  /**
   * "it" counts as expl only before its head, and only when the head has no subject and no "to"
   * mark, or has a subject after "it". Any other node counts when attached by a subject relation
   * and its head has no "it" expletive before it. The head must not have several subjects unless a
   * duplicated verb explains the extra one.
   */
  static final NodePattern subject =
    or(N.form("it").markAs("Subj").withHead("expl",
                                            or(N.noDependents(subjectRelations).andNot(withToMark),
                                               N.withDependent(subjectRelations, N.after("Subj"))))
         .beforeHead(),
       N.markAs("Subj").withHead(subjectRelations, N.noDependents("expl", N.form("it").before("Subj"))))
      .andOr(N.withHead(not(severalDependents(subjectRelations))),
             N.directlyBefore(duplicateVerbParsedAsSubj));


  /**
   * Checks dependents in allDependents order and returns the first one that passes subject, or
   * null.
   */
  @Nullable
  static Node findSubject(Node predicate) {
    for (Node dep : predicate.allDependents()) {
      if (EnglishTreePatterns.subject.matches(dep)) {
        return dep;
      }
    }
    return null;
  }

  /**
   * For "has been working" this returns the first cop or aux dependent found; a predicate with
   * neither is its own finite verb.
   */
  static Node findFiniteVerb(@NotNull Node predicate) {
    return Objects.requireNonNullElse(findFirstCopAux(predicate), predicate);
  }

  /**
   * Only advmod dependents with lemma "not" count, so "never" returns null.
   */
  @Nullable
  static Node findNegation(Node predicate) {
    return StreamEx.of(predicate.findDependents("advmod")).findFirst(n -> n.hasLemma("not")).orElse(null);
  }

  /**
   * Accepts either the finite verb alone when it has no copula or auxiliary, or a predicate with a
   * copula or auxiliary that matches it.
   */
  @NotNull
  static NodePattern addAuxVerbs(NodePattern finiteVerb) {
    return or(finiteVerb.noDependents(copAuxRelations), N.withDependent(copAuxRelations, finiteVerb));
  }

  static NodePattern typoReplacement(String replacement) {
    return N.correct(NodeCorrector.replace(replacement)).message("Did you mean '" + replacement + "'?");
  }

  /**
   * The phrase's last token is found by offset, so a two-token phrase ends at the next token.
   */
  static NodeMatch replaceNominalPhrase(Node node, NodeMatch match, PhraseReplacement phrase, PhraseReplacement.MatchStrategy strategy) {
    return replaceNominalPhrase(node, node.neighbor(phrase.tokenCount() - 1), match, strategy, phrase.replacements());
  }

  /**
   * For plural heads under the Lemma strategy, each suggestion is first pluralized and duplicates
   * are dropped. Each suggestion then joins the token replacement with article and possessive
   * corrections. When number agreement elsewhere must change, each agreement corrector is joined
   * with that base, so each variant comes out as its own option.
   */
  static NodeMatch replaceNominalPhrase(Node first, Node last, NodeMatch match, PhraseReplacement.MatchStrategy strategy, List<String> suggestions) {
    Node main = findNpHead(first, last);
    boolean fromPlural = main.hasPos("NNS");
    if (fromPlural && strategy == PhraseReplacement.MatchStrategy.Lemma) {
      suggestions = StreamEx.of(suggestions).flatCollection(suggestion -> phraseToPlural(first, suggestion)).distinct().toList();
    }
    List<NodeCorrector> correctors = StreamEx.of(suggestions).flatMap(s -> {
      NodeCorrector corrector = NodeCorrector.replaceNodes(first, last, s).join(Articles.fixArticle(first, s)).join(fixPossessive(last, s));
      List<NodeCorrector> changeNumber = fixAgreement(s, main, fromPlural);
      if (!changeNumber.isEmpty()) return changeNumber.stream().map(c -> c.join(corrector));
      return Stream.of(corrector);
    }).toList();
    return match.withCorrectors(correctors);
  }

  /**
   * In "data center", "data" is a compound whose head "center" lies within the span, so "center"
   * is returned; a modifier whose head lies beyond the span is returned as is.
   */
  private static Node findNpHead(Node node, Node last) {
    Node head = node.head();
    return node.hasHeadRelation("amod|compound") && head != null && !head.isAfter(last) ? head : node;
  }

  /**
   * The replacement's main word is tagged on its own: NNS is plural, NN is singular, and "percent"
   * or "per cent" stay ambiguous. The result is empty when the number is ambiguous or equals the
   * original's.
   */
  private static List<NodeCorrector> fixAgreement(String replacement, Node np, boolean fromPlural) {
    String[] words = replacement.split(" ");
    String replMain = words[npMainIndex(words)];
    Tree.Token tagged = np.tree().treeSupport().tagToken(replMain);
    Number target = (replacement.equals("percent") || replacement.equals("per cent")) ? Number.ambiguous :
                    tagged.hasPos("NNS") ? Number.plural :
                    tagged.hasPos("NN") ? Number.singular : Number.ambiguous;
    if (target == Number.ambiguous || fromPlural == (target == Number.plural)) return List.of();
    return new AgreementSet(np, target).changeNumber(Set.of(np)).getLeft();
  }

  /**
   * A span enclosed in "(" and ")" is removed along with both parentheses.
   */
  static NodeMatch removeWithSurroundingPunctuation(Node start, Node end, NodeMatch match) {
    Node prev = start.prevNode();
    Node next = end.nextNode();
    if (prev != null && next != null && prev.form().equals("(") && next.form().equals(")")) {
      return match.withCorrector(NodeCorrector.replaceNodes(prev, next, ""));
    }
    NodeCorrector corrector = NodeCorrector.replaceNodes(start, end, "");
    match = match.withReportedRange(start.startOffset(), end.endOffset(), start.tree());
    boolean commaBefore = CommonPatterns.comma.matches(prev);
    boolean commaAfter = CommonPatterns.comma.matches(next);
    boolean strongerBefore = !commaBefore && PunctuationRules.commaOrOpening.matches(prev);
    boolean strongerAfter = !commaAfter && PunctuationRules.commaOrClosing.matches(next);
    // "A, however, works": with neither comma needed elsewhere, both are removed, giving "A
    // works". If the before-comma still serves another licensor, only the after-comma goes. An
    // opening bracket before the span also removes the after-comma, and a closing mark after it
    // also removes the before-comma.
    if (commaBefore || commaAfter) {
      // a comma stays if something else besides the removed range still needs it
      boolean leaveComma = commaBefore && Commas.hasLicensorsExcept(prev, start, end) ||
                           commaAfter && Commas.hasLicensorsExcept(next, start, end);
      boolean removeBefore = commaBefore && (!leaveComma || strongerAfter);
      boolean removeAfter = commaBefore && commaAfter || !leaveComma && !commaBefore || strongerBefore;
      if (removeBefore) {
        corrector = corrector.join(NodeCorrector.removeNode(prev));
        match = match.withReportedRange(CommonPatterns.withPrevWord(prev), start.tree());
      }
      if (removeAfter) {
        corrector = corrector.join(NodeCorrector.removeNode(next));
        match = match.withReportedNode(next);
      }
    }
    return match.withCorrector(corrector);
  }

  /**
   * Accepts the adverb attached to the main word as advmod, case or particle, or carrying the main
   * word as its own advmod dependent, and only when it has no conjuncts.
   */
  static NodePattern adverbRel(String adv, NodePattern node) {
    return N.form(adv)
      .andOr(N.withHead("advmod|case|compound:prt", node.markAs("MainWord")),
             N.withDependent("advmod", node.markAs("MainWord")))
      .noDependents("conj");
  }

  /**
   * Replaces the preposition attached as case to the matched word, and includes it in the reported
   * range.
   */
  static NodePattern replacePreposition(String regexp, String replacement) {
    return N.withDependent("case", N.form(regexp).correct(NodeCorrector.replace(replacement)).includeIntoReport());
  }

  /**
   * Same, for the preposition of an oblique dependent; possiblySkipDown lets the preposition sit
   * one level deeper.
   */
  static NodePattern replacePrepInComplement(String regexp, String replacement) {
    return N.withDependent("obl",
                           CommonPatterns.possiblySkipDown("case",
                                                           N.form(regexp).markAs("Prep").correct(NodeCorrector.replace(replacement)).includeIntoReport()));
  }

  /**
   * For "listen music" with insertion "to", "to " is inserted before the object phrase. Words that
   * already have an oblique with "to" are skipped.
   */
  static NodePattern insertPrepBeforeObject(String insertion) {
    return N.noDependents("obl", N.withDependent("case", N.form(insertion)))
      .withDependent("obj", letterWord.afterHead().markAs("Obj").correct(NodeCorrector.insertBeforePhrase(insertion + " ")));
  }

  /**
   * Replacing "child's" with "kids" keeps only the apostrophe character: "kids'". Returns null
   * when no such possessive follows.
   */
  private static NodeCorrector fixPossessive(Node noun, String s) {
    Node next = noun.nextNode();
    if (next != null && next.hasPos("POS") && next.hasForm("['’`‘]s") && s.endsWith("s")) {
      return NodeCorrector.replace(next, next.form().substring(0, 1));
    }
    return null;
  }

  /**
   * Only the main word is pluralized; each synthesized form is written into the shared words array
   * and joined at once, so each result is captured before the next form overwrites it.
   */
  private static List<String> phraseToPlural(Node noun, String suggestion) {
    String[] words = suggestion.split(" ");
    int mainIndex = npMainIndex(words);
    return noun.tree().treeSupport().synthesize(words[mainIndex], words[mainIndex], "NN", "NNS").stream()
      .map(pl -> {
        words[mainIndex] = pl;
        return String.join(" ", words);
      }).toList();
  }

  /**
   * "cup of tea" gives 0 ("cup"); "percent of users" and "per cent of users" give the last word; a
   * leading "of" is ignored because the index must be above zero; without "of", the last word is
   * the head.
   */
  private static int npMainIndex(String[] words) {
    // in "X of Y" the main noun is X, except for "percent of" / "per cent of"
    int ofIndex = Arrays.asList(words).indexOf("of");
    if (ofIndex > 0) {
      String candidate = words[ofIndex - 1];
      if (!candidate.equals("percent") && !candidate.equals("cent")) {
        return ofIndex - 1;
      }
    }
    return words.length - 1;
  }

  /**
   * String.matches requires a full match, so "GB" and any variant starting with "GB" get single
   * curly quotes.
   */
  static Pair<Character, Character> primaryQuotes(Node node) {
    String variant = EnglishParameters.VARIANT.getValue(node.tree());
    if (variant.matches("US|NZ|CA")) {
      return new Pair<>('“', '”');
    } else if (variant.matches("GB.*|AU")) {
      return new Pair<>('‘', '’');
    }
    return new Pair<>('"', '"');
  }

  /**
   * Keeps a mapping only for VB-family tags and returns null for others. VBN is dropped when the
   * token also passes nonVbn, so a past tense is not re-inflected as a participle.
   */
  static ChangeLemma changeVerbLemma(String newLemma) {
    return ChangeLemma.to(newLemma).withPos((node, srcPosTags) -> {
      boolean removeVbn = nonVbn.matches(node);
      return srcPosTags.stream()
        .map(src -> src.startsWith("VB") && (!removeVbn || !src.equals("VBN")) ? new ChangeLemma.PosMapping(src) : null);
    });
  }

  /**
   * The pointer is resolved against the match only when the corrector runs.
   */
  static NodeCorrector.Relative removeNegation(NodePointer negationPointer) {
    return match -> removeNegation(negationPointer.findNode(match));
  }

  /**
   * A single-token "cannot" becomes "can", and a negation with no previous token is simply
   * deleted. After do-support, "does not go" loses both words and the verb is inflected like the
   * auxiliary, giving "goes". When the previous letter word touches the negation, as in a
   * contraction, both are replaced by the decontracted verb forms; a leading space is added if
   * that word starts with an apostrophe glued to the word before it. Otherwise only the negation
   * is deleted.
   */
  static NodeCorrector removeNegation(Node negation) {
    Node prev = negation.prevNode();
    if (NegativePhrases.singleTokenCannot.matches(negation)) return NodeCorrector.replace(negation, "can");
    if (prev == null) return NodeCorrector.replace(negation, "");

    List<String> decontracted = ToggleContraction.decontractVerb(prev);
    if (auxDo.matches(prev)) {
      Node predicate = Objects.requireNonNull(prev.head());
      return NodeCorrector.replaceNodes(prev, negation, "").join(VerbInflectionNumber.Inflector.like(prev).inflectFinite(predicate));
    } else if (prev.endOffset() >= negation.startOffset() && letterWord.matches(prev)) {
      String prefix = EnglishTreePatterns.startsWithApostrophe.noSpaceBefore().matches(prev) ? " " : "";
      return NodeCorrector.replaceNodes(prev, negation, () -> decontracted.stream().map(s -> prefix + s).toList());
    }
    return NodeCorrector.replace(negation, "");
  }

  /**
   * Produces a correction only, for when the word is expected before the matched node.
   */
  static NodePattern ensureWordBefore(String word) {
    return custom((node, match) -> {
      // finds a case similar to "take your timecarefully" and fixes the edge between words
      Node prev = node.prevNode();
      String prevForm = prev == null ? null : prev.form();
      if (prevForm != null && StringUtils.endsWithIgnoreCase(prevForm, word)) {
        // "timecarefully" with word "carefully" has split 13 - 9 = 4, giving "time carefully".
        // "timeCarefully" ends with the capitalized word, so it becomes "time. Carefully".
        String cap = prevForm.endsWith(StringTools.uppercaseFirstChar(word)) ? ". " : " ";
        int split = prevForm.length() - word.length();
        return match.withReportedNode(prev).withCorrector(NodeCorrector.replace(prev, prevForm.substring(0, split) + cap + prevForm.substring(split)));
      } else {
        return match.withCorrector(NodeCorrector.insertBefore(node, word + " "));
      }
    });
  }
}
