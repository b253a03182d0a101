/*
 * Finds, for each parsed English sentence tree, the places where a comma is allowed, by matching
 * every node against several dependency-tree patterns. licensedCommas tests a node against the
 * around-phrase, around-range, before-phrase, after-word and after-phrase groups in that order,
 * and the first hit becomes that node's single CommaLicense. The licenses for one tree are
 * computed once through a TreeCache and then shared by allCommaLicenses and hasLicensorsExcept.
 * Many patterns mark nodes ("Anchor", "Conj", "Start", "End", "For") so that one part of a match
 * can refer to a position found by another part.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeCache;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only static pattern constants and helpers, package-private, so the other English rules can reuse
 * the building blocks and read the cached licenses.
 */
class Commas {

  /**
   * Runs once per tree under the key "licenses": every node goes through licensedCommas and
   * nonNull drops nodes with no license, so the list follows tree.nodes() order and holds at most
   * one license per node.
   */
  private static final TreeCache<List<CommaLicense>> licenseCache = new TreeCache<>("licenses", tree -> {
    return StreamEx.of(tree.nodes()).map(Commas::licensedCommas).nonNull().toList();
  });

  /**
   * Matches "i.e." or "e.g." as a single token; the dots are escaped because form takes a regular
   * expression.
   */
  static final NodePattern egIeOneToken = NodePattern.N.form("i\\.e\\.|e\\.g\\.");
  /**
   * Covers the tokenization where the abbreviation's final dot is its own token: the node is the
   * first element ("e.g" or "i.e") and the next token is ".".
   */
  static final NodePattern egIeLastDotSeparated = NodePattern.N.inFormSequence(0, "e\\.g|i\\.e", "\\.");
  /**
   * Accepts either tokenization, so any pattern that uses egIe works whichever way the text was
   * split.
   */
  static final NodePattern egIe = TreeMigration.revise("one of the options might become redundant after tokenization changes",
                                                       NodePattern.or(egIeOneToken, egIeLastDotSeparated));
  /**
   * True when the English variant parameter is "US"; licenseCommaAfterWord uses it to allow a
   * comma after "e.g."/"i.e." only for certain variant values.
   */
  static final NodePattern egIeCommaVariant = EnglishParameters.VARIANT.withValue("US");

  /**
   * A node modified by the adverb "even"; licenseCommaAround uses it to treat an adverbial clause
   * as a set-off participle-like clause.
   */
  static final NodePattern withEven = NodePattern.N.withDependent("advmod", NodePattern.N.form("even"));
  /**
   * The "in ... opinion" phrase, matched on the noun with its "in" case marker, so "in my opinion"
   * matches as well.
   */
  static final NodePattern inOpinion = NodePattern.N.form("opinion").withDependent("case", NodePattern.N.form("in"));

  /**
   * Describes what may directly follow "however" when the word is not a sentence adverb.
   * adverbsToFrontWithComma excludes "however" before such a node, so no comma is licensed around
   * it.
   */
  static final NodePattern howeverContinuationNoComma = NodePattern.or(
    // a potential adjective heading an acl/parataxis, or a non-verbal advcl
    NodePattern.N.potentialPos("JJ").andOr(NodePattern.N.withHeadRelation("acl|parataxis"), NodePattern.N.withHeadRelation("advcl").noPos("VB.*")),
    // inside a clause that itself is an acl/advcl without a leading "mark" or "ccomp"
    NodePattern.N.inPhrase(EnglishTreePatterns.clause.markAs("FirstClause"))
                 .and(NodePattern.markedNodeMatches("FirstClause",
                      NodePattern.N.withHeadRelation("acl|advcl.*").noPos("VBG")
                                   .andNot(NodePattern.N.pos("VBN").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").withDependent("obl.*", EnglishTreePatterns.byPP))
                                   .noDependents("mark|ccomp"))));

  // sentence adverbs modifying a clause that are set off by commas
  static final NodePattern adverbsToFrontWithComma = NodePattern.N.markAs("Adv").withHead("advmod|discourse", EnglishTreePatterns.clause)
    .and(NodePattern.or(
      // however, unless directly followed by its continuation
      NodePattern.N.form("however").andNot(NodePattern.N.directlyBefore(NodePattern.or(
        howeverContinuationNoComma,
        // "however John said"
        NodePattern.N.markAs("Person").directlyBefore(NodePattern.N.pos("VB.").afterHead()
                                                        .withHead("parataxis", NodePattern.N.withDependent("nsubj", NodePattern.N.sameWordAs("Person")))
                                                        .withPrevSibling(NodePattern.N.pos("VB").afterHead())),
        // the root after 'however' has a parataxis dependent and no negation
        NodePattern.N.inPhrase(NodePattern.ROOT.after("Adv").noDependents("conj", NodePattern.N.withDependent("advmod", NodePattern.N.form("therefore")))
                                   .withDependent("parataxis", NodePattern.N.noDependents("advmod", NodePattern.N.form("therefore")))
                                   .noDependents("advmod", NodePattern.N.lemma("not")))))),
      // unconditional words
      NodePattern.N.form("therefore"),
      NodePattern.N.form("similarly|additionally|importantly|particularly|obviously")
                   .withHead(NodePattern.not(NodePattern.N.directlyAfter("Adv")))
                   // not directly before a word inside an oblique or copular phrase
                   .andNot(NodePattern.N.directlyBefore(
                     NodePattern.not(NodePattern.N.withHeadRelation("punct")).inPhrase(NodePattern.or(NodePattern.N.withHeadRelation(
                       "obl.*"), NodePattern.N.withDependent("cop")))
                   )),
      NodePattern.N.form(
        "undoubtedly|specifically|admittedly|nevertheless|nonetheless|secondly|subsequently|finally|consequently|conversely|moreover|furthermore|namely|alas|instead"))).unmark(
    "Adv");

  /**
   * An "any..." adverb that heads a relative clause and whose next sibling is a subject placed
   * before its own head; licenseCommaAround then licenses commas around the whole phrase.
   */
  static final NodePattern anyRelcl =
    NodePattern.N.pos("RB").form("any.*").withDependent("acl:relcl").withNextSibling(NodePattern.N.withHeadRelation("nsubj.*").beforeHead());
  /**
   * Proper noun without an indefinite article that isn't the end of a person mention.
   */
  static final NodePattern properNoun = NodePattern.or(
    NodePattern.N.pos("NNP").noPos("NNS?|JJ").noForm("act|gulf|committee")
                 .noDependents("det", NodePattern.N.lemma("a"))
                 // a capitalized first word may just be a common noun
                 .andNot(CommonPatterns.firstWord.and(CommonPatterns.capitalized).potentialPos("NN")),
    EnglishTreePatterns.capitalizedUnknown.noForm(".+ians?") // nationality words like "Italians"
  ).andNot(CommonPatterns.personMentionEnd);

  /**
   * "in turn", matched on "turn" with an "in" case dependent; it is one of the fixed around-phrase
   * expressions.
   */
  static final NodePattern inTurn = NodePattern.N.form("turn").withDependent("case", NodePattern.N.form("in"));
  /**
   * "in addition", built the same way as inTurn, on the noun with its "in" case marker.
   */
  static final NodePattern inAddition = NodePattern.N.form("addition").withDependent("case", NodePattern.N.form("in"));
  /**
   * Matches "example" in "for example" only when nothing but punctuation comes before "for" in the
   * phrase. Two parses that mean the phrase introduces a clause with its own subject are excluded,
   * except when that clause depends on a verb of saying; trace labels those rejections.
   */
  static final NodePattern forExample =
    NodePattern.N.form("example").withHeadRelation("nmod|obl").directlyAfter(NodePattern.N.form("for").markAs("For"))
                 // nothing but punctuation precedes 'for' in the phrase
                 .noDependents(NodePattern.not(NodePattern.PUNCT).before("For"))
                 // "For example A said B" is usually misparsed as 'example' nmod-ing 'said', so comma is not needed
                 .andNot(NodePattern.or(
                   NodePattern.N.withNextSibling(NodePattern.N.withHead("ccomp", NodePattern.not(Semantics.saySynonym))
                                                  .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")),
                   CommonPatterns.firstChildPhrase.withNextSibling(
                     NodePattern.N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?",
                                            NodePattern.N.withHead("ccomp", NodePattern.not(Semantics.saySynonym))))
                                 .withNeighbor(-2, NodePattern.not(NodePattern.PUNCT))
                 ).trace("misparsed relcl"));

  /**
   * The node is "result", at index 2 of "as a result", attached as obl; the token two places back
   * ("as") must start a child phrase. licenseCommaAround also requires it to come before its head.
   */
  static final NodePattern asAResult = NodePattern.N.inFormSequence(2, "as", "a", "result")
                                                                      .withHeadRelation("obl")
                                                                      .withNeighbor(-2, CommonPatterns.firstChildPhrase);
  // either A or B, unless 'either' is directly followed by a verbal clause
  private static final NodePattern eitherOr = NodePattern.N.form("either").withHead("cc:preconj", NodePattern.N).andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.verbalClause));
  /**
   * The word sequence that licenseCommaAround looks for on a conjunct's advmod/nmod dependent, as
   * in "A, not to mention B".
   */
  static final String[] notToMention = {"not", "to", "mention"};
  /**
   * Gerunds, any noun tag and personal pronouns; licenseCommaAround uses it for a parataxis
   * between two such words negated by "not", as in "X, not Y".
   */
  private static final NodePattern nounLike = NodePattern.N.pos("VBG|NN.*|PRP");
  /**
   * An appositive whose previous sibling, found by skipping back over a comma, is "e.g."/"i.e.".
   * It is kept out of the around-phrase appos case and instead licenses a comma after the phrase.
   */
  private static final NodePattern egIeAppos = NodePattern.N.withHeadRelation("appos").withPrevSibling(CommonPatterns.skipBack(CommonPatterns.comma, egIe));
  /**
   * A node with an "at least" advmod dependent; it licenses commas around the phrase and also
   * counts as a preceding sibling for obl phrases in licenseCommaAfterPhrase.
   */
  private static final NodePattern withAtLeast = NodePattern.N.withDependent("advmod", NodePattern.N.inFormSequence(0, "at", "least"));

  /**
   * Phrases with "according" as a case marker, as in "according to X". Excluded are wh-words,
   * "schedule", phrases after a participle or after verbs such as "vary", possessives under an
   * adjectival advcl, and phrases that follow an obj/obl/xcomp or advcl/conj sibling.
   */
  static final NodePattern accordingToX = NodePattern.N.withDependent("case", NodePattern.N.form("according")).noPos("W.*")
    .noLemma("schedule")
    // not after a participle or a verb like 'behave' or 'vary'
    .andNot(NodePattern.N.afterHead().withHead(CommonPatterns.possiblySkipUp("obl", NodePattern.or(NodePattern.N.pos("VBN"), NodePattern.N.lemma("behave|work|grow|vary|act|scale|increase|decrease|go|categori[zs]e")))))
    // not a possessive phrase after an adjectival advcl
    .andNot(NodePattern.N.afterHead().withDependent("nmod:poss").withHead(NodePattern.N.withHeadRelation("advcl").pos("JJ")))
    .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("obj|obl|xcomp")))
    .andNot(NodePattern.N.inLocalTree().withPrevSibling(NodePattern.N.withHeadRelation("advcl|conj")));
  /**
   * "On the one/other hand", with a determiner or modifier of "hand".
   */
  static final NodePattern onTheXHand = NodePattern.N.form("hand").withDependent("case", NodePattern.N.form("on"))
                                                                             .withDependent("amod|det|nummod");
  /**
   * A phrase whose first token is a comma, or a comma followed by a preconjunction; several
   * licenses reuse it to require that the phrase already starts with a comma.
   */
  static final NodePattern commaStartingPhrase = NodePattern.N.withPhraseStart(NodePattern.or(
    CommonPatterns.comma,
    // a comma followed by a preconjunction like "both"
    CommonPatterns.afterSkipping(NodePattern.N.withHeadRelation("cc:preconj"), CommonPatterns.comma)
  ));
  /**
   * Every alternative licenses commas on both sides of the node's whole phrase, and licensedCommas
   * checks it first, so it wins over any before/after license for the same node. "Anchor" marks
   * the tested node so that the advcl alternative can require its discourse/advmod dependent to
   * come before it. "Conj"/"Conj2" marks relate a conjunct to its sibling conjuncts.
   */
  private static final NodePattern licenseCommaAround = NodePattern.N.markAs("Anchor").and(NodePattern.or(
    // e.g. "When a class, including non-exportable ones, implements the interface"
    NodePattern.N.withHeadRelation("obl|nmod").withDependent("case", NodePattern.or(NodePattern.N.form("including|among|like"),
                                                                                    NodePattern.N.inFormSequence(0, "of", "all"),
                                                                                    NodePattern.N.inFormSequence(0, "based", "on"),
                                                                                    NodePattern.N.inFormSequence(0, "such", "as"),
                                                                                    NodePattern.N.inFormSequence(0, "by", "the", "way"))),
    NodePattern.N.afterHead().withHeadRelation("amod").withDependent("cc:preconj", NodePattern.N.form("both")),
    NodePattern.N.afterHead().withHeadRelation("obl").withDependent("mark", NodePattern.N.form("though")),
    NodePattern.N.beforeHead().withHeadRelation("obl").andOr(NodePattern.N.form("time").withDependent("case", NodePattern.N.form("at")),
                                                             NodePattern.N.withDependent("case", NodePattern.N.form("for"))),
    // participle clause
    NodePattern.N.withHeadRelation("advcl").andOr(NodePattern.N.pos("VB[GN]").noDependents("mark"), withEven),
    // parsed as an adverbial clause dependent on a relative clause, as in "(the implementation) which maintains a grid-based ordering but allows..."
    NodePattern.N.withHeadRelation("advcl|acl:relcl").withDependent("mark|advmod",
                                                                    CommonPatterns.firstChildPhrase.form(
                                                                      "as|after|before|whether|wherever|mainly|mostly|chiefly|predominantly|largely|principally|while")),
    NodePattern.N.withHeadRelation("conj").andOr(NodePattern.N.withDependent("advmod|nmod", NodePattern.N.inFormSequence(0, 2, notToMention)),
                                                 commaStartingPhrase.markAs("Conj2")
                                                                    .withHead(NodePattern.N.withDependent("conj", NodePattern.N.before("Conj2").withDependent("cc"))),
                                                 NodePattern.N.withHeadRelation("conj").markAs("Conj")
                                                              .withHead(NodePattern.N.noDependents("conj",
                                                                                                   NodePattern.not(NodePattern.N.alreadyMarkedAs("Conj"))))
                                                              .noDependents("cc")
                                                              .withDependent("det", NodePattern.N.form("the"))
                                                              .withHead(NodePattern.N.withDependent("det", NodePattern.N.form("the")))
    ), adverbsToFrontWithComma,
    inTurn, inAddition, forExample, eitherOr, inOpinion, asAResult.beforeHead(),
    NodePattern.N.inFormSequence(1, "in", "fact"),
    NodePattern.N.form("respectively|accordingly|namely|though"),
    accordingToX,
    onTheXHand,
    NodePattern.N.inFormSequence(0, "regardless", "of").withDependent("advcl"),
    NodePattern.N.form("however").directlyAfterHead().withHead("advmod", NodePattern.N.pos("VBG")),
    NodePattern.N.withHeadRelation("parataxis").andOr(nounLike.withHead(nounLike).withDependent("advmod", NodePattern.N.form("not")),
                                                      NodePattern.N.pos("VB.*").andOr(Semantics.directSpeech, Semantics.toHaveOpinion)),
    NodePattern.N.withHeadRelation("vocative|acl|list|appos").andNot(egIeAppos).andNot(CommonPatterns.parenthesizedPhrase)
                 .andNot(NodePattern.N.withHead("acl", NodePattern.not(NodePattern.ROOT)).pos("VBG")),
    NodePattern.N.withHeadRelation("discourse").form("yes|no"),
    // complement clause not introduced by a preceding 'that' or 'if'
    NodePattern.N.withHeadRelation("ccomp").noDependents("mark", NodePattern.N.form("that|if").beforeHead()),
    properNonRestrictiveRelClause(),
    NodePattern.N.withHead("acl:relcl", NodePattern.not(properNoun)).withDependent("nsubj.*", NodePattern.or(NodePattern.N.form(
      "which|who|while"), NodePattern.N.withDependent("nmod:poss", NodePattern.N.form("whose")))),
    NodePattern.N.withHeadRelation("acl:relcl").withDependent(".*", NodePattern.N.form("where")),
    NodePattern.N.beforeHead().withHead("advcl", NodePattern.N.withDependent("discourse|advmod", NodePattern.N.before("Anchor"))),
    NodePattern.N.withDependent("case", egIe),
    NodePattern.N.withDependent("advmod", NodePattern.N.form("especially|particularly")),
    withAtLeast,
    NodePattern.N.withDependent("cc", NodePattern.N.inFormSequence(0, "as", "well", "as")),
    anyRelcl,
    NodePattern.N.withHeadRelation("obl:tmod").withDependent("nmod", NodePattern.N.withDependent("case")),
    // "or" conjunct attached to a subject that has no "either"/"neither"
    CommonPatterns.possiblySkipDown(
      "conj",
      NodePattern.N.withDependent("cc", NodePattern.N.form("or")).markAs("Conj")
                   .withHead(
                     "conj|acl:relcl", NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?").noDependents("cc:preconj", NodePattern.N.form(
                       "n?either"))
                   )
    )
  ));

  /**
   * The plain coordinators "and", "but" and "or"; licenseCommaBeforePhrase allows a comma before
   * them only in the listed clause contexts.
   */
  static final NodePattern basicCoordinatingConjunction = NodePattern.N.form("and|but|or");
  /**
   * Licenses a comma before the node's phrase. Examples: conjuncts, parataxis and trailing advcl
   * without mark or coordinator; "for/yet/so/as/while/because"; "and/but/or" joining clauses with
   * their own subject or a parataxis; "the" before a comparative; and a subordinate clause inside
   * a parataxis.
   */
  private static final NodePattern licenseCommaBeforePhrase = NodePattern.or(
    // conjuncts, parataxis and trailing advcl without a mark, when there's no coordinating conjunction
    NodePattern.or(NodePattern.N.withHeadRelation("conj|parataxis"),
                   NodePattern.N.inLocalTree().afterHead().withHeadRelation("advcl").noDependents("mark"))
                  .noDependents("cc"),
    NodePattern.N.form("but").withHead("cc", NodePattern.or(EnglishTreePatterns.imperativeVB,
                                                            NodePattern.N.withHead("conj", NodePattern.N.withDependent("acl:relcl")),
                                                            // 'but is not...'
                                                            NodePattern.N.pos("VBZ").withHead("conj", NodePattern.N.noPos("VBZ?").withDependent("cop"))
                                      )),
    NodePattern.N.form("for|yet|so|as|while|because"),
    basicCoordinatingConjunction.andOr(NodePattern.N.directlyBefore(Semantics.directSpeech.directlyBefore(CommonPatterns.comma)),
       NodePattern.N.withHead("cc", NodePattern.or(
         NodePattern.N.withPrevSibling(NodePattern.N.withDependent("acl:relcl")),
         NodePattern.N.withHeadRelation("conj").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"),
         NodePattern.N.withDependent("parataxis")
       ))),
    NodePattern.N.inFormSequence(0, "even", "as"), // "even as she was..."
    // "and instead we use..."
    NodePattern.N.inFormSequence(0, "and|but", "then|instead"),
    NodePattern.N.form("the").directlyBefore(NodePattern.N.pos("JJR")),
    // "It turns out that, like ..."
    NodePattern.N.withDependent("mark", NodePattern.N.form("that")).withHead("ccomp",
                                                                             NodePattern.N.afterHead().withHeadRelation("advcl").withDependent("mark",
                                                                                                                                               NodePattern.N.form(
                                                                                                                                                 "like"))),
    NodePattern.N.withHead("acl:relcl", NodePattern.N.withHeadRelation("appos")),
    // subordinate clause attached to a preceding word inside a parataxis that follows its own head
    NodePattern.N.markAs("Subordinate").withHead("advcl", NodePattern.N.inPhrase(NodePattern.N.before("Subordinate").markAs("Parataxis").withHead("parataxis", NodePattern.N.before("Parataxis"))))
  );

  /**
   * Licenses a comma after the node's phrase, as after a fronted obl, "next to", an e.g./i.e.
   * appositive, a ccomp with a mark, or a fronted if/when clause. Several alternatives need
   * commaStartingPhrase, so a closing comma is allowed only when an opening one already exists.
   */
  private static final NodePattern licenseCommaAfterPhrase = NodePattern.or(
    commaStartingPhrase.andOr(
      NodePattern.N.withHeadRelation("nmod|advmod|amod|flat").andNot(egIe),
      NodePattern.N.withHeadRelation("obl").beforeHead(),
      NodePattern.N.withHeadRelation("acl:relcl").withDependent(".*", NodePattern.N.form("which"))),
    NodePattern.N.beforeHead().withHeadRelation("obl|nmod").withDependent("case", NodePattern.N.form("in|despite|with")),
    NodePattern.N.inFormSequence(0, "next", "to").withHeadRelation("advmod").beforeHead(),
    egIeAppos,
    NodePattern.N.withHeadRelation("ccomp").withDependent("mark"),
    NodePattern.N.withHeadRelation("conj").andOr(
      NodePattern.N.withPhraseStart(NodePattern.N.inFormSequence(0, ",", "and|or")),
      // "both A and B"
      NodePattern.N.withDependent("cc", NodePattern.N.form("and")).withPrevSibling(NodePattern.N.afterHead().withPhraseStart(
        NodePattern.N.form("both"))
      )
    ),
    NodePattern.N.withHeadRelation("conj|advcl").withDependent("mark", NodePattern.N.form("if|when|to|by|instead|for").beforeHead()).andOr(
      NodePattern.N.beforeHead(),
      // followed by a complement clause, possibly after a comma
      NodePattern.N.withNextSibling(
        NodePattern.or(
          NodePattern.N.withHeadRelation("ccomp").and(commaStartingPhrase),
          CommonPatterns.comma.withNextSibling(NodePattern.N.withHeadRelation("ccomp"))
        )
      )
    ),
    NodePattern.N.withHeadRelation("advcl").withDependent("mark", NodePattern.N.form("like|as").beforeHead()),
    NodePattern.N.withHead("obl", EnglishTreePatterns.clause).andOr(CommonPatterns.firstChildPhrase,
                                                                    NodePattern.N.withPrevSibling(
                                                                      NodePattern.or(CommonPatterns.firstChildPhrase.withHeadRelation("cc|advcl"),
                                                                                     NodePattern.N.form("that").withHeadRelation("mark"),
                                                                                     withAtLeast))),
    NodePattern.N.withHeadRelation("conj").withPrevSibling(NodePattern.N.withHeadRelation("appos"))
  );

  /**
   * Licenses a comma after a single word, not a phrase. Cases: a subject with no non-punctuation
   * dependents after it, a comma-led number not followed by a closing parenthesis, "e.g."/"i.e."
   * for certain variant values, and "maybe" when the word two places on is a mark of an advcl that
   * leads up to the root.
   */
  private static final NodePattern licenseCommaAfterWord = NodePattern.or(
    NodePattern.N.label(".*").withHeadRelation("nsubj").noDependents(NodePattern.not(NodePattern.PUNCT).afterHead()),
    commaStartingPhrase.withHeadRelation("nummod").andNot(NodePattern.N.directlyBefore(CommonPatterns.closingParen)),
    // a comma after "e.g."/"i.e." depends on the language variant
    egIe.andOr(egIeCommaVariant, EnglishParameters.VARIANT.withValue("")),
    NodePattern.N.form("maybe")
                 .withNeighbor(2, NodePattern.N.withHead("mark", CommonPatterns.skipUp("advcl", NodePattern.ROOT)).noPotentialPos("RB"))
                 );

  /**
   * Licenses commas around a token range, not a parse phrase, for "unexpectedly". "Start" is the
   * first token of its phrase. The first alternative tried sets "End" to the last token of an obl
   * phrase right after the adverb, otherwise "End" is the adverb itself.
   */
  private static final NodePattern licenseCommaAroundNonPhrase = NodePattern.N.form("unexpectedly")
    .withPhraseStart(NodePattern.N.markAs("Start"))
    // the range ends either at the following oblique phrase or at the adverb itself
    .andOr(NodePattern.N.directlyBefore(NodePattern.N.withHead("case", NodePattern.N.withHeadRelation("obl").withPhraseEnd(
      NodePattern.N.markAs("End")))), NodePattern.N.markAs("End"));

  /**
   * A "that" clause between commas parsed as something other than a relative clause of the noun
   * before it ("the car, that I bought, is red"); that noun is marked "Head".
   */
  static final NodePattern misparsedRestrictiveRelcl = NodePattern.N.withHeadRelation("parataxis|ccomp|advcl")
      .withDependent("nsubj(:pass)?|obj|mark", NodePattern.N.form("that").beforeHead())
      .withPhraseStart(NodePattern.N.directlyAfter(CommonPatterns.comma.directlyAfter(NodePattern.N.pos("NNS?").markAs("Head"))));

  /**
   * Non-restrictive relative clause attached to a proper noun, unless another node in the tree has the same form
   * and an acl/nmod dependent.
   */
  static NodePattern properNonRestrictiveRelClause() {
    NodePattern hasAnotherSimilarNode =
      NodePattern.custom(anchor -> anchor.tree().nodes().stream().anyMatch(n -> n != anchor && n.form().equals(anchor.form()) && n.hasDependent("acl.*|nmod")));
    // A valid host is a proper noun with no article or copula, not ending in "ers", not itself an
    // appositive, and whose form appears on no other node with acl/nmod dependents.
    NodePattern hostPattern = properNoun
      .noForm(".+ers") // possible misparsing of a non-proper noun as acl:relcl modification
      .noDependents("det", NodePattern.N.form("an?|the"))
      .noDependents("cop")
      .noHeadRelation("appos")  // avoid misparsings like "A, an instance of B," as "a(n) (amod) instance (appos) of B"
      .andNot(hasAnotherSimilarNode);
    // A node after a comma, attached as amod/appos to a host and not a host itself; the final
    // andNot drops relative clauses whose head is such a node.
    NodePattern commaSeparatedAppos = NodePattern.not(hostPattern).withPrevSibling(CommonPatterns.comma).withHead("amod|appos", hostPattern);
    // Starts from a clause attached as acl:relcl with a wh-dependent other than "where", then
    // requires the custom host check below.
    return EnglishTreePatterns.clause.withHeadRelation("acl:relcl")
                                     .withDependent(".*", Questions.whPhrase.noForm("where"))  
                                     .and((node, match) -> {
      // With no host candidates the loop never runs and null is returned, so the clause is not
      // licensed.
      NodeMatch result = null;

      // every host candidate must match
      for (Node host : EnglishTreePatterns.findRelativeClauseHostCandidates(node.phraseStart(), node)) {
        // Each candidate is matched against the incoming match, not the previous result, so marks
        // from earlier hosts are not carried into the returned match.
        result = hostPattern.match(host, match);
        // One failing candidate is enough to reject the clause.
        if (result == null) {
          break;
        }
      }
      
      // Non-null only when every candidate matched; it holds the last candidate's match.
      return result;
    }).andNot(NodePattern.N.withHead(commaSeparatedAppos));
  }

  /**
   * Maps a node to at most one license, by the order of checks below; null means the node licenses
   * no comma.
   */
  @Nullable
  private static CommaLicense licensedCommas(Node node) {
    // Checked first, so an around-phrase reading wins over before/after readings of the same node.
    if (licenseCommaAround.matches(node)) {
      return CommaLicense.forPhrase(node, CommaLicense.NeedCommas.around);
    }

    // The match is kept, not just a boolean, because the range bounds come from its "Start" and
    // "End" marks.
    NodeMatch match = licenseCommaAroundNonPhrase.match(node);
    if (match != null) {
      return CommaLicense.forRange(match.getMarkedNode("Start"), match.getMarkedNode("End"), CommaLicense.NeedCommas.around);
    }
    // Before-phrase is tried ahead of the word and after-phrase checks, so a node that matches
    // several gets only the before license.
    if (licenseCommaBeforePhrase.matches(node)) {
      return CommaLicense.forPhrase(node, CommaLicense.NeedCommas.before);
    }
    // Checked before licenseCommaAfterPhrase, so a node matching both licenses a comma after the
    // word alone, not after its whole phrase.
    if (licenseCommaAfterWord.matches(node)) {
      return CommaLicense.forWord(node, CommaLicense.NeedCommas.after);
    }
    if (licenseCommaAfterPhrase.matches(node)) {
      return CommaLicense.forPhrase(node, CommaLicense.NeedCommas.after);
    }
    // Nodes with no matching pattern give null, which the cache's nonNull step removes.
    return null;
  }

  /**
   * The first call for a tree runs licensedCommas over every node; later calls reuse the cached
   * list.
   */
  static List<CommaLicense> allCommaLicenses(Tree tree) {
    return tree.getCached(licenseCache);
  }

  /**
   * Tells whether the comma is allowed by some license other than the one spanning licensorStart
   * to licensorEnd, so a caller can see whether the comma would stay justified without that
   * license.
   */
  static boolean hasLicensorsExcept(@NotNull Node comma, @NotNull Node licensorStart, @NotNull Node licensorEnd) {
    // Licenses are read from licensorStart's tree, so the comma is expected to belong to the same
    // tree.
    List<CommaLicense> licenses = allCommaLicenses(licensorStart.tree());
    // A license counts as the excluded one only if its start is the same node object and its end,
    // after findNonPunctuation on l.end.back(), is licensorEnd. For example, if only the excluded
    // license allows the comma, the result is false.
    return licenses.stream().anyMatch(l -> (l.start != licensorStart || PhraseCommaChange.findNonPunctuation(l.end.back()) != licensorEnd) && l.allows(comma));
  }
}
