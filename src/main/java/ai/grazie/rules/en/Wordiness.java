/*
 * Builds English style rules that find wordy phrasing in a dependency parse tree and attach
 * shorter replacement text. rules() is the entry point: it wraps three factory methods in
 * Rule.PatternRule objects through suppliers, so each pattern is built only when its supplier is
 * called. Inside a pattern chain, nodes are labelled with markAs ("Be", "NP", "Noun" and others),
 * and later steps in the same chain read them back through getMarkedNode or findMarkedNode; a
 * label therefore has to be set earlier in the chain than where it is read. In inFormSequence(i,
 * ...) the anchor node is word i of the sequence, which is why neighbour offsets such as
 * neighbor(-2) reach back to the first word of a phrase. Helpers such as suggestCan and
 * replaceFactWithBecauseSince turn matched verb forms or phrase starts into replacement strings
 * for several patterns.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.en.EnglishTreePatterns.adverbRel;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.removeWithSurroundingPunctuation;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Has only static members and no per-instance state; everything it produces lives in the
 * NodePattern objects its methods return.
 */
class Wordiness {
  /**
   * Message texts passed to message(...) by the patterns below; a pattern that sets its own
   * message inline does not use these.
   */
  private static final String WHETHER_MSG = "The word 'whether' is enough";
  private static final String STUDENT_BODY_MSG = "The phrase 'student body' is too wordy";
  private static final String ONE_MSG = "The word 'one' seems unnecessary";
  private static final String SHORTER_VERB_MSG = "Use a shorter verb?";
  private static final String SHORTER_EXPRESSION_MSG = "Use a shorter expression?";
  private static final String REDUNDANT_OF_MSG = "Consider removing 'of' to be more concise";

  /**
   * Matches a noun that has a following csubj or acl-type dependent, where that dependent is the
   * closest one to the head and its phrase does not start with punctuation. It is used with andNot
   * in the "a good one" pattern, so "a good one that works" is left alone. Removing "one" there
   * would leave the clause with no noun to attach to.
   */
  private static final NodePattern npModifyingClause = NodePattern.N.withDependent(
    "csubj|acl.*", NodePattern.N.afterHead().and(CommonPatterns.closestDepToHead).andNot(CommonPatterns.phraseStartsWithPunct(NodePattern.PUNCT))
  ).trace("NP-modifying clause");

  /**
   * Each Rule.PatternRule gets an id, a title, an HTML description, an optional link, a pattern
   * supplier and before/after examples. WORDINESS joins two pattern groups with NodePattern.or, so
   * a phrase matching either group is reported under that one rule id.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
      new Rule.PatternRule("Style.REDUNDANT_OF", "Avoid “of” when redundant",
                           "There are many situations where the preposition <i>of</i> can be removed " +
                           "without changing the meaning of the phrase.", null,
                           () -> redundantOf(),
                           new Example("I’ve heard his office is <b>inside of</b> that building.",
                                       new String[]{"I’ve heard his office is <b>inside</b> that building."}),
                           new Example("She is partially responsible for <b>all of the</b> wonderful things.",
                                       new String[]{"She is partially responsible for <b>all the</b> wonderful things."}))
        .styleFlavor(StyleFlavor.Readability)
        .coveringLTRules("OUTSIDE_OF", "SOME_OF_THE", "ALL_OF_THE"),
      new Rule.PatternRule("Style.REDUCIBLE_RELATIVE_CLAUSE", "Shorten relative clauses",
                           """
          You can often remove relative clauses starting with <i>that is</i>, <i>who were</i>, or similar expressions
          without changing the meaning of the sentence.
          This only applies to restrictive (defining) relative clauses
          where the predicate is a verb in the continuous form, in the passive voice, or a prepositional phrase.
          """, "https://centralschool.ie/english-grammar/reduced-relative-clauses/",
                           () -> reduceRelativeClause(),
                           new Example("The man <b>who is</b> driving the Fiat is my uncle.",
                                       new String[]{"The <b>man driving</b> the Fiat is my uncle."}))
        .styleFlavor(StyleFlavor.Readability).honorCrazyParses(),

      new Rule.PatternRule(
        "Style.WORDINESS", "Avoid wordiness",
        """
          Make your text more concise.
          Replace wordy expressions with shorter and clearer alternatives.
          Remove words that don’t contribute to the meaning of the sentence.
        """, "https://advice.writing.utoronto.ca/revising/wordiness/",
        () -> NodePattern.or(wordyExpressions(), unnecessaryIntensifiers()),
        new Example("The stress caused a chain reaction of political <b>nature</b>.",
                    new String[]{"The stress caused a chain <b>political reaction</b>."}),
        new Example("<b>Members of the student body</b> arrived.",
                    new String[]{"<b>Students</b> arrived."}),
        new Example("<b>As to whether or not</b> this will happen remains unclear.",
                    new String[]{"<b>Whether</b> this will happen remains unclear."}),
        new Example("This book is <b>a good one</b>.",
                    new String[]{"This book is <b>good</b>."}))
        .styleFlavor(StyleFlavor.Readability).honorCrazyParses()
        .coveringLTRules(
          "WHETHER", "EVERY_NOW_AND_THEN", "IN_ORDER_TO", "DUE_TO_THE_FACT", "HAVE_A_TENDENCY",
          "BE_A_X_ONE", "BY_MEANS_OF", "BASIS_ON_A", "FOR_THE_PURPOSE_OF", "HAVE_THE_ABILITY_TO", "EACH_AND_EVERY_NOUN",
          "WITH_THE_EXCEPTION_OF", "BECAUSE", "DESPITE_THE_FACT", "AS_A_MATTER_OF_FACT", "ALONG_THE_LINES_OF", "IN_A_MANNER_OF_SPEAKING",
          "FIRST_OF_ALL", "IN_A_X_MANNER"
        ));
  }

  /**
   * Anchors on the relativizer "that" or "who" that sits directly between a noun and a finite
   * "be". The correction removes the relativizer and the be-form, turning "The man who is driving
   * the car" into "The man driving the car". If the word two places after the relativizer is a
   * contracted "n't", the span from the relativizer through that word is replaced by "not"
   * instead.
   */
  private static NodePattern reduceRelativeClause() {
    // A noun that is the tree root, is not a clause and has no preposition dependent. It is
    // excluded as the antecedent below.
    NodePattern rootNP = NodePattern.ROOT.pos("NN.*").andNot(EnglishTreePatterns.clause).noDependents("case");
    // A node inside the phrase of a subject whose head has an expletive dependent, as in "there
    // is" sentences. Such clauses are not shortened.
    NodePattern possiblyNonRestrictiveWithoutComma = NodePattern.N.inPhrase(NodePattern.N.withHead("nsubj", NodePattern.N.withDependent("expl")));
    // A relative clause whose subject-like dependent starts with "it is" or "it's" (the character
    // class accepts several apostrophe shapes and the plain "is"). It is excluded from the
    // noun-predicate branch of relcl.
    NodePattern itIsAThatIsB = NodePattern.N.withHead("acl:relcl",
                                                     NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl",
                                                                                 NodePattern.N.inFormSequence(0, "it", "['’`‘i]s")));
    // The anchor of the returned pattern. It must be the literal form "that" or "who"; other
    // relativizers never match.
    NodePattern relativizer = NodePattern.N.form("that|who");

    // A conjunct that carries its own aux or cop and has either no subject or its own relativizer,
    // meaning a second coordinated relative clause. relcl rejects any clause followed by such a
    // sibling, so "who is X and who is Y" is not shortened in its first half only.
    NodePattern relclConj = NodePattern.N.withHeadRelation("conj").withDependent("aux(:pass)?|cop").andOr(
      NodePattern.N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl"),
      NodePattern.N.withDependent(".*", relativizer)
    );
    // The relative-clause predicate accepted after "is/was". The first branch is a VBN or VBG
    // participle with a non-negated adverbial, object or complement dependent. That participle
    // also needs either a dependent after it or a some/any/every/no-X head, and it has no
    // conjuncts. The second branch is a noun with a preposition before it, either from the listed
    // prepositions (or "out of") or under a some/any/every/no-X head. In that branch, "in/at" plus
    // a physical or named IT place is refused. Both branches then refuse another be-type auxiliary
    // after "Be", a possibly non-restrictive clause, and a clause whose previous sibling is the
    // nmod already marked "Prev".
    NodePattern relcl = NodePattern
      .N.withHeadRelation("acl:relcl")
      .andOr(
        NodePattern.N
          .pos("VB[NG]")
          .withDependent("advmod|i?obj|obl.*|nmod|advcl|xcomp", NodePattern.not(EnglishTreePatterns.negation))
          .andOr(NodePattern.N.withDependent(".*", NodePattern.N.afterHead()),
                 NodePattern.N.withHead(EnglishTreePatterns.someAnyEveryNoX))
          // the verb shouldn't have conjuncts
          .noDependents("conj")
          .andNot(NodePattern.N.form("going").withDependent("xcomp"))
          .andNot(CommonPatterns.possiblySkipUp("acl:relcl", NodePattern.N.withNextSibling(relclConj)))
          .noForm("set").noForm("raced|caught"),
        NodePattern.N
          .pos("NN.*")
          .withDependent("case", NodePattern.N.beforeHead().markAs("Prep"))
          .andOr(NodePattern.markedNodeMatches("Prep", NodePattern.or(
                   NodePattern.N.form("beside|without|about|before|of|in|at"),
                   NodePattern.N.inFormSequence(0, "out", "of")
                 )),
                 NodePattern.N.withHead(EnglishTreePatterns.someAnyEveryNoX))
          .noDependents("advcl.*|obl")
          .andNot(NodePattern.markedNodeMatches("Prep", NodePattern.N.form("in|at"))
                    .andOr(Semantics.physicalPlace, EnglishTreePatterns.namedITPlace))
          .andNot(itIsAThatIsB)
      )
      .noDependents("cop|aux|aux:pass", NodePattern.N.after("Be"))
      .andNot(possiblyNonRestrictiveWithoutComma)
      .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("nmod").alreadyMarkedAs("Prev")));
    // The relativizer must follow a noun marked "NP" that is not a root noun, not "one" and not
    // under a demonstrative determiner. It must also directly precede a present or past "be"
    // marked "Be" that is cop or aux of the predicate marked "RelCl". The first exclusion drops a
    // two-character form ending in "s" whose VBN head has an object, a shape that reads as a
    // perfect. The second drops a past be-form under a phrase that gets extra present-tense
    // auxiliaries. "the fact that" is skipped. The host check, the agreement-error check and the
    // message follow, then one of the two corrections.
    return relativizer
      .directlyAfter(NodePattern.N.pos("NN.*").markAs("NP")
                       .andNot(rootNP)
                       .noForm("one")
                       .noDependents("det", EnglishTreePatterns.demonstratives)
      )
      .directlyBefore(
        NodePattern.N.lemma("be").pos("VB[ZD]").beforeHead().markAs("Be").withHead("cop|aux|aux:pass", relcl.markAs("RelCl"))
          .andNot(NodePattern.N.form(".s").withHead(NodePattern.N.pos("VBN").withDependent("obj")))
          .andNot(NodePattern.N.pos("VBD").withHead(NodePattern.N.inPhrase(EnglishTreePatterns.addAuxVerbs(NodePattern.N.pos("VBP")))))
      )
      // the fact that
      .andNot(NodePattern.N.inFormSequence(1, "fact", "that"))
      .and((node, match) -> {
        // Candidate antecedents of the clause marked "RelCl". The match is rejected (null) when
        // there is no candidate, or when any candidate is neither the marked noun nor that noun's
        // head in a conjunction. For "the man who is driving", the only candidate is "man", so the
        // match stays; a second possible antecedent makes attachment unclear and drops it.
        List<Node> hosts = EnglishTreePatterns.findRelativeClauseHostCandidates(node, match.getMarkedNode("RelCl"));
        Node np = match.getMarkedNode("NP");
        // Precedence reads this as (isEmpty || !allMatch) ? null : match. An empty list is
        // therefore rejected rather than passing vacuously.
        return hosts.isEmpty() || !hosts.stream().allMatch(n -> n == np || n == np.head() && np.hasHeadRelation("conj")) ? null : match;
      })
      .andNot(SubjectVerbAgreement.errorPattern)
      .and(NodePattern.custom((node, match) -> {
        Node be = match.getMarkedNode("Be");
        // A be-form that starts with an apostrophe is glued to the relativizer in the message. For
        // example, "who" plus "'s" shows as "who's", while "who" plus "is" shows as "who is".
        String infix = EnglishTreePatterns.startsWithApostrophe.matches(be) ? "" : " ";
        return match.withMessage("The phrase '" + node.presentableText() + infix + be.presentableText() + "' seems unnecessary");
      }))
      .andOr(NodePattern.N.withNeighbor(2, EnglishTreePatterns.contractedNot).correct(
               NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "not")
             ),
             NodePattern.N.correct(
               NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1)))
      );
  }

  /**
   * Two "of"-dropping branches share REDUNDANT_OF_MSG. The first is "inside of"/"outside of",
   * where only "of" (neighbour 1) is replaced by an empty string: "inside of that building"
   * becomes "inside that building". The second is "some of the"/"all of the" before a plural or
   * possibly uncountable noun. "outside of" is kept after a comma plus "but". It is also kept in
   * US-variant settings when the object is a common noun or determiner in an oblique or
   * nominal-modifier role.
   */
  private static NodePattern redundantOf() {
    // Determiners and common nouns (singular or plural); proper nouns are left out. This decides
    // when "outside of" stays in the US-variant checks.
    NodePattern demonstrativePronounOrNonProperNoun = NodePattern.N.pos("DT|NNS?");
    return NodePattern.or(
      NodePattern.N.inFormSequence(0, "inside|outside", "of")
        .withHeadRelation(
          "advmod|case|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp")
        .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.quotations))
        .andNot(NodePattern.N.form("outside").andOr(
          NodePattern.N.withHead("case", NodePattern.N.withDependent("cc",
                                                                    NodePattern.N.form("but").withPrevSibling(CommonPatterns.comma))),
          EnglishParameters.VARIANT.withValue("|US").andOr(
            NodePattern.N.withHead("advmod", NodePattern.not(EnglishTreePatterns.imperativeVB)).
              withDependent("obl|nmod", demonstrativePronounOrNonProperNoun),
            NodePattern.N.withHead("case", NodePattern.or(
              demonstrativePronounOrNonProperNoun.withHeadRelation("obl"),
              NodePattern.N
                .withHead("nmod", NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                            .pos("NNS?"))
            ))
          ))).reportEverythingTouched().correct(NodeCorrector.replace(NodePointer.neighbor(1), "")),

      NodePattern.N.inFormSequence(0, "some|all", "of", "the").reportEverythingTouched().markAs("Det")
        .withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
        .withNeighbor(2,
                      NodePattern.N.withHead(
                        "det",
                        NodePattern.or(NodePattern.N.pos("NNS"), Semantics.possiblyUncountableForm).
                          noLemma("time").withHead("nmod", NodePattern.N.alreadyMarkedAs("Det")).markAs("Noun")
                      ))
        .andOr(
          // With "all of the Sg" meaning may slightly differ from "all the Sg"
          NodePattern.N.form("all").and(NodePattern.markedNodeMatches("Noun", NodePattern.N.pos("NNS")).trace("'all of the Sg' might differ from 'all the Sg'"))
            .correct(NodeCorrector.replace(NodePointer.neighbor(1), "")),
          NodePattern.N.form("some").withNeighbor(3, NodePattern.N.alreadyMarkedAs("Noun").noDependents("acl.*")
                                                    .andNot(NodePattern.N.directlyBefore(CommonPatterns.skipForward(CommonPatterns.comma, NodePattern.N.form("that")))))
            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), ""))
        )
    ).message(REDUNDANT_OF_MSG);
  }

  /**
   * Flags "absolutely" used as an adverb on essential, certain, guaranteed, sure or necessary, and
   * removes only that adverb: "absolutely essential" becomes "essential". A head with an "if" or
   * "unless" marker is skipped, so conditional uses stay. The $_ in the message is filled with the
   * matched word.
   */
  private static NodePattern unnecessaryIntensifiers() {
    return adverbRel("absolutely", N.form("essential|certain|guaranteed|sure|necessary"))
      .withHead(N.noDependents("mark", N.form("if|unless")))
      .correct(NodeCorrector.replace(""))
      .message("An adverb '$_' is unnecessary and can be removed from the sentence");
  }

  /**
   * Builds each wordy-expression pattern as a local variable or inline expression and joins them
   * all with NodePattern.or at the end. Each alternative carries its own message and corrections,
   * so a match reports the text of the branch that produced it.
   */
  private static NodePattern wordyExpressions() {
    // Finds "available to be" where, after skipping an optional negation marked "Not", a finite
    // present or past "be" marked "FirstBe" comes before it. The span from that be-form through
    // "to" is replaced with can/could forms from suggestCan, so "is available to be used" becomes
    // "can be used".
    NodePattern availableToUse = NodePattern.N.inFormSequence(0, "available", "to", "be").
      and(CommonPatterns.afterSkipping(EnglishTreePatterns.negation.markAs("Not"), NodePattern.N.lemma("be").pos("VB[PDZ]").markAs("FirstBe"))).
      and((node, match) -> {
        Node be = match.getMarkedNode("FirstBe");
        // The false flag means no custom negation, so suggestCan decides between "can"/"could" and
        // the negated forms from the "Not" node alone.
        List<String> replacements = suggestCan(be, match.findMarkedNode("Not"), false);
        // A be-form that begins with an apostrophe has no space before it in the text. Each
        // replacement therefore gets a leading space, so "it's" does not become "itcan".
        String space = EnglishTreePatterns.startsWithApostrophe.matches(be) ? " " : "";
        // The replacements are supplied lazily through a supplier; the space prefix is applied to
        // every suggestion, including negated ones.
        return match.withCorrector(NodeCorrector.replaceNodes(be, node.neighbor(1), () -> replacements.stream().map(s -> space + s).toList()));
      }).message("The phrase 'available to be' may be too wordy");

    // Anchored on "have/has", the third word of "if <pronoun> have it", inside an adverbial
    // clause. The word after "it" must be an adjective that is an xcomp of that verb. The pronoun
    // through "it" is removed, so "if you have it ready" becomes "if ready".
    NodePattern ifYouHaveItAdjective = NodePattern.N.inFormSequence(2, "if", "they|you|s?he|we", "have|has", "it")
      .withHead("advcl", EnglishTreePatterns.clause)
      .markAs("Have")
      .withNeighbor(2, NodePattern.N.pos("JJ").withHead("xcomp", NodePattern.N.alreadyMarkedAs("Have")))
      .message("Use a shorter expression?")
      .correct(NodeCorrector.removeNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1)));

    // Matches a noun such as "reaction" with an nmod from the list ("nature", "type", "kind" and
    // so on) that has "of" and an adjective. The word "nature" itself is reported with its own
    // message.
    NodePattern actOfNature = NodePattern.N
      .lemma("act|action|activity|operation|plan|reaction|response|deed|move")
      .markAs("NOUN")
      .withDependent(
        "nmod",
        NodePattern.N.form("nature|character|essence|quality|type|sort|description|aspect|kind|tone|caliber")
          .markAs("RedNoun").includeIntoReport().message("The word '$_' is redundant")
          .withDependent("case", NodePattern.N.form("of").markAs("RedOf"))
          .withDependent("amod", NodePattern.N.pos("JJ").markAs("ADJ")))
      .and((node, match) -> {
        Node noun = match.getMarkedNode("NOUN");
        String adjText = match.getMarkedNode("ADJ").phraseText();
        // Removes the span from "of" through the redundant noun, which includes the adjective, and
        // puts the adjective phrase before the head noun. "a chain reaction of political nature"
        // becomes "a chain political reaction".
        NodeCorrector corrector =
          NodeCorrector.replaceNodes(match.getMarkedNode("RedOf"), match.getMarkedNode("RedNoun"), "")
            .join(NodeCorrector.insertBefore(noun, adjText + " "));
        // The adjective now precedes the noun, so Articles.fixArticle is joined in to adjust a/an
        // for the new first word.
        return match.withCorrector(corrector.join(Articles.fixArticle(noun, adjText)));
      });

    // Anchored on the adjective in "on a/an X basis" or "in a/an X manner/way"; the article is
    // marked "Det". The head must be an amod of "basis" inside a clause, or of "manner/way" inside
    // a verbal clause with no clausal dependents. Several named cases are excluded: "expected"
    // after its head, relational adjectives where the verb has an object or passive subject,
    // "cohesive" with a passive, a preceding -ly adverb, and capitalized words. The replacement
    // span is neighbour -2 through +1, that is, from the preposition through "basis/manner/way".
    NodePattern replaceWithAdverb = NodePattern.N.pos("JJ").markAs("Adj")
      .andOr(NodePattern.N.inFormSequence(2, "on", "an?", ".+", "basis"),
             NodePattern.N.inFormSequence(2, "in", "an?", ".+", "manner|way"))
      .reportEverythingTouched()
      // not "expectedly did", only "did in an expected manner"
      .andNot(NodePattern.N.form("expected").withHead(NodePattern.N.afterHead())
                .trace("in an expected manner, not expectedly"))
      // "did in a similar manner to smth", not "did similarly to smth"
      .andNot(NodePattern.N.form("similar|comparable|analogous|related|identical").withHead(NodePattern.N.afterHead().withHead(CommonPatterns.possiblyConj(
        NodePattern.N.withDependent("obj|nsubj:pass")))).trace("relational adverb describes a manner, not how a patient is acted upon similarly to something"))
      .andNot(NodePattern.N.form("cohesive").withHead(NodePattern.N.afterHead().withHead(NodePattern.N.withDependent("aux:pass"))).trace("cohesively on passive"))
      .andNot(NodePattern.N.withNeighbor(-3, NodePattern.N.form(".+ly").withHeadRelation("advmod")))
      .directlyAfter(NodePattern.N.markAs("Det"))
      .andNot(CommonPatterns.capitalizedMiddle)
      .withHead("amod", NodePattern.N.andOr(
        NodePattern.N.form("basis").withHead(EnglishTreePatterns.clause.markAs("NounHead")).message("The phrase 'on $Det $Adj $_' may be too wordy"),
        NodePattern.N.form("manner|way").withHead(EnglishTreePatterns.verbalClause.
                                                    noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp")
                                                    .markAs("NounHead")).message("The phrase 'in $Det $Adj $_' may be too wordy")))
      .andOr(
        NodePattern.N.form("daily").correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2),
                                                                      NodePointer.neighbor(1), "daily", "every day")),
        NodePattern.N.form("annual").correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2),
                                                                        NodePointer.neighbor(1), "annually", "every year")),
        NodePattern.N.form("nightly|weekly|monthly|quarterly|yearly|hourly")
          .and((node, match) -> {
            // Builds a second option by deleting "ly". "weekly" gives "every week", and "hourly"
            // gives "every hour". The first option keeps the adjective alone, so "on a weekly
            // basis" becomes "weekly" or "every week".
            String everyX = "every " + node.form().replace("ly", "");
            return match.withCorrectors(List.of(
              NodeCorrector.replaceNodes(node.neighbor(-2), node.neighbor(1), node.form()),
              NodeCorrector.replaceNodes(node.neighbor(-2), node.neighbor(1), everyX)));
          }),
        NodePattern.N.noPotentialPos("VBG").noForm(
          "competitive|conditional|ordinary|particular|certain|specific|right|simple|traditional|tricky|modern|reasonable"
        )
          .andNot(NodePattern.N.form("experimental").and(NodePattern.markedNodeMatches("NounHead", NodePattern.N.withDependent("aux:pass"))))
          .andNot(NodePattern.N.inFormSequence(0, "good|bad", "way").and(NodePattern.markedNodeMatches("NounHead", NodePattern.N.lemma("show|see|change|think"))))
          .and((node, match) -> {
            // The adverb is derived from the adjective form. The match is rejected (null) unless
            // the tagger gives the derived word an RB reading.
            String adv = AdverbAdjectiveConfusion.adjToAdv(node.form());
            if (!node.tree().treeSupport().tagToken(adv).hasPos("RB")) return null;
            // The spellchecker must also accept the derived adverb. Only then is "on/in a X
            // basis/manner" replaced by that single word; otherwise there is no match.
            if (node.tree().treeSupport().isAcceptedBySpellchecker(adv)) {
              return match.withCorrector(
                NodeCorrector.replaceNodes(node.neighbor(-2), node.neighbor(1), adv));
            }
            return null;
          })
      )
      // "do the task on a daily basis" => "do the daily task"
      .andOptionally(NodePattern.N.withHead(NodePattern.N.form("basis"))
                       .withNeighbor(-3, NodePattern.N.pos("NN.*").withHeadRelation("obj")
                         .noDependents(NodePattern.N.beforeHead())
                         .markAs("Obj").includeIntoReport())
                       .and((adj, match) -> match.withCorrector(
                         NodeCorrector.insertBefore(match.getMarkedNode("Obj"), adj.form() + " ")
                           .join(NodeCorrector.replaceNodes(adj.neighbor(-2), adj.neighbor(1), "")))));

    // "End" is the "not" of a following "or not", or "whether" itself. "Start" is the first word
    // of a preceding "the question as to", "as to", "the question" or "the question of", or
    // "whether" itself. When both are "whether" there is nothing to shorten, so the match is
    // refused. A "whether" that is the marker of an adverbial clause's first child phrase is also
    // skipped. Start through End becomes "whether": "As to whether or not" becomes "Whether".
    NodePattern whetherOrNot = NodePattern.N.form("whether")
      .andOr(
        NodePattern.N.directlyBefore(NodePattern.N.inFormSequence(0, "or", "not")).withNeighbor(2, N.markAs("End")),
        NodePattern.N.markAs("End"))
      .andOr(
        NodePattern.N.directlyAfter(NodePattern.or(
          NodePattern.N.inFormSequence(3, "the", "question", "as", "to").withNeighbor(-3, N.markAs("Start")),
          NodePattern.N.inFormSequence(1, "as", "to").withNeighbor(-1, N.markAs("Start")),
          NodePattern.N.inFormSequence(1, "the", "question").withNeighbor(-1, N.markAs("Start")),
          NodePattern.N.inFormSequence(2, "the", "question", "of").withNeighbor(-2, N.markAs("Start")))),
        NodePattern.N.markAs("Start"))
      .andNot(NodePattern.N.alreadyMarkedAs("Start").alreadyMarkedAs("End"))
      .andNot(CommonPatterns.firstChildPhrase.withHead("mark", NodePattern.N.withHeadRelation("advcl")))
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.marked("End"), "whether"))
      .message(WHETHER_MSG);

    // Anchored on "body" directly after "student". The first branch handles "members of the
    // student body": regexReplace turns "member(s)" into "student(s)", and the words after it
    // through "body" are removed. The second branch covers other heads except "president". A
    // "student body" that sits between quotation marks is skipped.
    NodePattern studentBody = NodePattern
      .N
      .form("body").directlyAfter(NodePattern.N.form("student").markAs("Student"))
      .message(STUDENT_BODY_MSG).andOr(
        NodePattern.N.withDependent("case", NodePattern.N.form("of").beforeHead())
          .withHead("nmod", NodePattern.N.form("members?").markAs("Member"))
          .correct(NodeCorrector.regexReplace(NodePointer.marked("Member"), "member(s?)", "student$1")
                     .join(NodeCorrector.removeNodes(NodePointer.neighbor("Member", 1), NodePointer.anchor()))),
        NodePattern.N.withHead(NodePattern.N.noForm("president")).and((body, match) -> {
          // For a quantity head like "most of the student body", agreement is computed from that
          // head ("most") rather than from "body". For that reason the plural change starts at
          // "main".
          Node main =
            NodePattern.N.withHead("nmod", N.lemma("part|half|third|quarter|most|rest|majority|minority"))
              .matches(body) ? Objects.requireNonNull(body.head()) : body;
          // Number-agreement corrections that make the verb and related words plural for "main".
          // Only the corrector list (the left part of the pair) is used.
          List<NodeCorrector> toPlural = new AgreementSet(main, Number.plural).changeNumber(Set.of(main)).getLeft();
          NodeCorrector toStudents =
            NodeCorrector.replaceNodes(match.getMarkedNode("Student"), body, "students");
          // With no agreement changes needed, the only correction is "student body" to "students".
          // Otherwise each plural corrector is joined with that replacement, giving one suggestion
          // per agreement option.
          if (toPlural.isEmpty()) {
            return match.withCorrector(toStudents);
          }
          return match.withCorrectors(toPlural.stream().map(c -> c.join(toStudents)).toList());
        })
      ).andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.quotations).withNeighbor(-2, EnglishTreePatterns.quotations));

    // "the fact that" anchored on "fact". The "by reason of" and "in view of" patterns use it to
    // refuse objects that start this sequence, which leaves those cases to theFactThat.
    NodePattern theFactThatSequence = NodePattern.N.inFormSequence(1, "the", "fact", "that");
    // Anchored on "fact", which needs an acl with its own subject, meaning a full clause follows
    // "that". "owing/due to", "in light of" and "by reason of" go to because/since. "despite" and
    // "in spite of" give although, even though or though. "in view of the fact that" has only its
    // span through "fact" replaced, so "that" stays and the result is "given that" or "considering
    // that".
    NodePattern theFactThat = NodePattern.N.withDependent("acl", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
      .andOr(
        N.inFormSequence(3, "owing|due", "to", "the", "fact", "that").and(replaceFactWithBecauseSince(-3)),
        N.inFormSequence(4, "in", "light", "of", "the", "fact", "that").and(replaceFactWithBecauseSince(-4)),
        N.inFormSequence(4, "by", "reason", "of", "the", "fact", "that").and(replaceFactWithBecauseSince(-4)),
        N.inFormSequence(2, "despite", "the", "fact", "that")
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.neighbor(1), "although", "even though", "though")),
        N.inFormSequence(4, "in", "spite", "of", "the", "fact", "that")
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-4), NodePointer.neighbor(1), "although", "even though", "though")),
        N.inFormSequence(4, "in", "view", "of", "the", "fact", "that")
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-4), NodePointer.anchor(), "given", "considering")))
      .message(SHORTER_EXPRESSION_MSG);

    // Only when "prior to" is the marker of a gerund adverbial clause: "prior to leaving" becomes
    // "before leaving".
    NodePattern priorTo = NodePattern.N.inFormSequence(0, "prior", "to")
      .withHead("mark", NodePattern.N.pos("VBG").withHeadRelation("advcl"))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "before"))
        .message("The phrase 'prior to' may be too wordy");

    // Adjectives that rarely stand after a noun as a predicate, plus "default". "someone Adj" is
    // not shortened to the adjective alone for these.
    NodePattern unlikelyPredicativeAdj =
      NodePattern.or(Semantics.attributiveOnlyAdj, NodePattern.N.form("default"));
    NodePattern haveAux = NodePattern.N.withDependent("aux", NodePattern.N.lemma("have"));
    // A perfect "have" with no modal. Such clauses are not handled by the "remove someone who is"
    // branch.
    NodePattern perfectWithoutModal = haveAux.andNot(NodePattern.N.withDependent("aux", NodePattern.N.pos("MD")));
    // True when the marked "SomeX" has a past-tense copula or auxiliary, as in "was someone who".
    NodePattern pastSomeX = NodePattern.markedNodeMatches("SomeX", NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.pos("VBD")));
    // Marks as "ToPast" the word to put in the past when "is someone who" is removed after a past
    // copula. That word is the clause verb itself when it has no auxiliary, an auxiliary "do", or
    // an auxiliary "have" in a perfect without a modal.
    NodePattern relClBackshiftTarget = NodePattern.or(
      NodePattern.N.noDependents("aux").markAs("ToPast"),
      NodePattern.N.withDependent("aux", NodePattern.N.lemma("do").markAs("ToPast")),
      perfectWithoutModal.withDependent("aux", NodePattern.N.lemma("have").markAs("ToPast")));
    // Anchored on someone, somebody or something, which has a copula directly before it and a
    // subject marked "Subj" (not with a/an), reached through xcomp links. Three kinds of match are
    // dropped: someone/somebody whose subject is "it", appositions of the same word, and a VBZ
    // verb with subject "you" or "I" in the second correction. The relative clause must start
    // directly after "SomeX" with a WH pronoun or "that" as its subject. A second branch drops
    // "someone" before an adjective, as in "she is someone nice" becoming "she is nice".
    NodePattern isSomebodyWho = NodePattern.N.form("some(one|body|thing)").markAs("SomeX").
      withDependent("cop", NodePattern.N.directlyBeforeHead()).
      noDependents("appos", NodePattern.N.sameWordAs("SomeX")).
      and(CommonPatterns.skipUp("xcomp", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.noDependents("det", N.form("an?")).markAs("Subj")))).
      andNot(NodePattern.N.form("some(one|body)").
               and(NodePattern.markedNodeMatches("Subj", NodePattern.N.form("it")))).
      andOr(N.
              withDependent("acl:relcl", N.
                              withDependent("nsubj", NodePattern.or(N.pos("WP"), N.form("that")).
                                              directlyAfter("SomeX")).
                              andOptionally(
                                pastSomeX.and(relClBackshiftTarget)).
                              andOr(N.
                                      withDependent("cop|aux|aux:pass", N.lemma("be").noForm("be").markAs("Be")).
                                      andNot(perfectWithoutModal).
                                      andNot(pastSomeX.and(haveAux)).
                                      // remove "someone who is"
                                      and(custom((node, match) -> {
                                        // Removes "someone who is" as one span, from the marked
                                        // "SomeX" through the clause's be-form: "She is someone
                                        // who is talented" becomes "She is talented".
                                        Node be = match.getMarkedNode("Be");
                                        Node someX = match.getMarkedNode("SomeX");
                                        return match.withCorrector(NodeCorrector.replaceNodes(someX, be, ""));
                                      })),
                                    // remove "is someone who", moving the verb to the past if needed
                                    markedNodeMatches("SomeX", custom((node, match) -> {
                                      // The earlier withDependent("cop", ...) guarantees at least
                                      // one cop/aux dependent, so getFirst finds one. The span
                                      // runs from that copula through the word right after
                                      // "SomeX", the relativizer.
                                      Node firstCopAux = node.findDependents("cop|aux|aux:pass").getFirst();
                                      NodeCorrector corrector = NodeCorrector.replaceNodes(firstCopAux, node.neighbor(1), new String[] {""});
                                      Node toPast = match.findMarkedNode("ToPast");
                                      // After a past copula, the marked verb is inflected to VBD.
                                      // "She was someone who likes music" becomes "She liked
                                      // music".
                                      if (toPast != null) corrector = corrector.join(NodeCorrector.inflect(toPast, "VB.*", "VBD"));
                                      return match.withCorrector(corrector);
                                    })).
                                      andNot(N.pos("VBZ").and(NodePattern.markedNodeMatches("Subj", N.form("you|I"))))).
                              message("Consider removing an unnecessary relative clause")),
            N.withDependent("amod", NodePattern.N.markAs("Adj").noForm("else").andNot(unlikelyPredicativeAdj).afterHead()).
              noDependents("acl(:relcl)?", NodePattern.N.after("Adj")).
              correct(NodeCorrector.replace("")).
              message("The word '$_' seems unnecessary")
            );

    // The order of alternatives below is the order they are listed in the or. Inline branches
    // cover several phrases. "for the purpose of" either drops "the purpose of", or gives "to"
    // plus a base verb when a gerund follows. "in (close) proximity (to/with)" becomes near,
    // nearby or close to. "as a matter of fact" and "in a manner of speaking" are removed together
    // with their punctuation. "seem to be" loses "to be". "in the near future" becomes "anytime
    // soon" inside a negative clause and "soon" otherwise. "a good one" drops the article and
    // "one". "first of all" becomes mainly, "first," or first.
    return NodePattern.or(
      availableToUse,

      ifYouHaveItAdjective,

      actOfNature,

      studentBody,

      whetherOrNot,
      theFactThat,
      priorTo,
      isSomebodyWho,

      replaceWithAdverb,
      haveAbstractNoun(),
      giveAbstractNounTo(),
      forNounOf(),

      makeAdj(),

      NodePattern.N.
        inFormSequence(2, "for", "the", "purposes?", "of")
          .andOptionally(N.withDependent("acl", N.pos("VBG").markAs("Gerund")).correct(
            NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.neighbor(1), "to ").
              join(NodeCorrector.inflect(NodePointer.marked("Gerund"), "VBG", "VB"))
          ))
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), ""))
          .message("The phrase 'for the $_ of' may be too wordy"),
      NodePattern.N.
        form("proximity").withDependent("case", NodePattern.N.form("(with)?in").markAs("In")).
          andOr(
            CommonPatterns.lastChildPhrase.noDependents(NodePattern.N.afterHead()).
              correct(NodeCorrector.replaceNodes(NodePointer.marked("In"), NodePointer.anchor(), "nearby", "near", "close")).
              message("The phrase '$In proximity' may be too wordy"),
            NodePattern.N.
              directlyBefore(NodePattern.N.form("to|with").markAs("Prep").withHeadRelation("case")).
                andOr(
                  NodePattern.N.noDependents("amod|compound").
                    correct(NodeCorrector.replaceNodes(NodePointer.marked("In"), NodePointer.marked("Prep"), "close to", "near")).
                    message("The phrase '$In proximity $Prep' may be too wordy"),
                  NodePattern.N.withDependent("amod", NodePattern.N.form("close")).
                    correct(NodeCorrector.replace(NodePointer.marked("In"), "").
                              join(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("Prep"), "to"))).
                    correct(NodeCorrector.replaceNodes(NodePointer.marked("In"), NodePointer.marked("Prep"), "near")).
                    message("The phrase '$In close proximity $Prep' may be too wordy"))),

      NodePattern.N.
        inFormSequence(2, "along", "the", "lines", "of").
        andOr(
          NodePattern.N.withDependent("nmod").correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.neighbor(1),
                                                                                 "like", "similar to")),
          NodePattern.N.withDependent("acl").correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.neighbor(1),
                                                                                "like", "such as"))
        ).
        message("The phrase 'along the lines of' may be too wordy"),

      NodePattern.N.
        inFormSequence(2, "as", "a", "matter", "of", "fact")
          .and((node, match) -> removeWithSurroundingPunctuation(node.neighbor(-2), node.neighbor(2), match))
          .message("The phrase 'as a matter of fact' may be too wordy"),
      NodePattern.N.inFormSequence(0, "any", "and", "all")
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "any", "all"))
        .message("The phrase 'any and all' may be too wordy"),
      NodePattern.N.inFormSequence(0, "each", "and", "every").beforeHead()
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "every", "each"))
        .message("The phrase 'each and every' may be too wordy"),
      NodePattern.N.
        inFormSequence(0, "in", "a", "manner", "of", "speaking")
          .and((node, match) -> removeWithSurroundingPunctuation(node, node.neighbor(4), match))
          .message("The phrase 'in a manner of speaking' may be too wordy"),
      N.inFormSequence(0, "every", "now", "and", "then")
        .correct(NodeCorrector.replace(""))
        .correct(NodeCorrector.replaceNodes(NodeMatch::anchor, NodePointer.neighbor(3),
                                            "sometimes", "occasionally", "sporadically"))
        .message("Consider removing 'every' or using a less wordy alternative"),
      N.inFormSequence(1, "every", "time", "when").and(CommonPatterns.firstPhrase)
        .withDependent("acl:relcl").correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), "whenever"))
        .message("The phrase 'every time when' may be too wordy"),

      NodePattern
        .N.inFormSequence(0, "to", "be")
        .reportEverythingTouched()
        .directlyAfter(
          NodePattern.N.lemma("seem")
            .markAs("Raising")
            .includeIntoReport(ReportingKind.Hover))
        .withNeighbor(
          2,
          CommonPatterns.skipUp("advmod", NodePattern.N.noForm("more|none").pos("JJ.*").noPos(
            "CD").withHead("xcomp", NodePattern.N.alreadyMarkedAs("Raising"))).noPos("VBG"))
        .message("The phrase 'to be' seems redundant")
        .correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1))),

      NodePattern.N.inFormSequence(0, "in", "order", "to").reportEverythingTouched().
        andNot(NodePattern.N.withNeighbor(3, NodePattern.N.pos("VB")).withNeighbor(-1, EnglishTreePatterns.withToMark.sameWordAs(4))).
        andNot(NodePattern.N.directlyAfter(NodePattern.N.form("to"))).
        // in order to scale, in order to date
        andNot(NodePattern.N.withNeighbor(3, NodePattern.N.form("scale|date|go").noDependents(NodePattern.N.afterHead()))).
        message("The phrase 'in order to' may be wordy").
        correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1))),
      NodePattern.N.inFormSequence(1, "by", "means", "of").reportEverythingTouched().
        message("The phrase 'by means of' may be wordy").
        correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1))).
        andOr(
          NodePattern.N.withDependent("acl", NodePattern.N.markAs("Acl")).
            andOptionally(NodePattern.markedNodeMatches("Acl", NodePattern.N.form("using")).
                            correct(NodeCorrector.removeNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1)))),
          NodePattern.N.withDependent("nmod", NodePattern.not(CommonPatterns.capitalizedMiddle)).
            correct(NodeCorrector.replaceNodes(
              NodePointer.neighbor(-1), NodePointer.neighbor(1), "through", "with"))),
      NodePattern.N.inFormSequence(1, "by", "reason", "of").reportEverythingTouched().
        withDependent("nmod", NodePattern.not(theFactThatSequence)).
        correct(NodeCorrector.replaceNodes(
          NodePointer.neighbor(-1), NodePointer.anchor(), "because")).
        message("The phrase 'by reason of' may be wordy"),

      NodePattern.N.inFormSequence(1, "in", "view", "of").reportEverythingTouched().
        withDependent("nmod", NodePattern.not(theFactThatSequence)).
        andOr(
          NodePattern.N.beforeHead().
            correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), "given", "considering")),
          NodePattern.N.
            correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), "because of", "due to"))
        ).
        message("The phrase 'in view of' may be wordy"),
      NodePattern.N.inFormSequence(2, "with", "the", "exception", "of").withDependent("nmod").
        andOptionally(NodePattern.N.afterHead().
                        correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.neighbor(1), "except"))).
        correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.neighbor(1), "except for")).
        message("The phrase 'with the exception of' may be wordy"),

      NodePattern.N.
        inFormSequence(3, "in", "the", "near", "future").
        andOr(
          CommonPatterns.firstPhrase.directlyBefore(CommonPatterns.comma.markAs("End")),
          NodePattern.N.markAs("End")
        ).
        andOr(
          // I don't think there will be changes in the near future
          NodePattern.N.inPhrase(EnglishTreePatterns.clause.markAs("Clause")).markAs("Future").
            and(NodePattern.markedNodeMatches("Clause", CommonPatterns.possiblySkipUp("ccomp", NegativePhrases.negativeClause.before("Future")))).
            correct(
              NodeCorrector.replaceNodes(NodePointer.neighbor(-3), NodePointer.marked("End"), "anytime soon")
            ),
          NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-3), NodePointer.marked("End"), "soon"))
        ).
        message("The phrase 'in the near future' may be wordy"),
      NodePattern.N.inFormSequence(2, "during", "the", "course", "of").
        withDependent("nmod", NodePattern.N.afterHead()).
        correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), "")).
        message("The phrase 'during the course of' may be wordy"),
      NodePattern.N.
        inFormSequence(4, "at", "the", "top|bottom", "of", "it|them").
        correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")).
        message("The phrase 'of $_' seems redundant"),

      EnglishTreePatterns.copAdjOne.withDependent("det", NodePattern.N.form("an?").markAs("An")).
        andNot(npModifyingClause).
        reportRangeTo("An").
        correct(NodeCorrector.replace(NodePointer.marked("An"), "").join(NodeCorrector.replace(""))).
        message(ONE_MSG),
      N.inFormSequence(0, "first", "of", "all").noDependents("det|cop").withNeighbor(2, N.afterHead()).
        andOr(
          N.directlyAfterHead().
          withNextSibling(N.withHeadRelation("i?obj|obl")).
          correct(NodeCorrector.replaceNodes(
            NodePointer.anchor(), NodePointer.neighbor(2), "mainly")),
          N.withNeighbor(3, N.pos("NNP?S")).
          correct(NodeCorrector.replaceNodes(
            NodePointer.anchor(), NodePointer.neighbor(2), "first,")),
          N.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "first")
          )
        ).
        andNot(CommonPatterns.insideQuotes).
        message("The phrase 'first of all' may be too wordy")
    );
  }

  /**
   * Matches "for NOUN of" where the noun is a key of MissingVerb.nounsToVerbs, sits directly after
   * "for", is an oblique of a verb, and has an "of" object directly after it that is not a type
   * synonym. Each mapped verb gives one replacement of "for NOUN of" by "to VERB".
   */
  private static NodePattern forNounOf() {
    return NodePattern.N.form(MissingVerb.nounsToVerbs.keySet()).directlyAfter(NodePattern.N.form("for")).
      withHead("obl", NodePattern.N.pos("V.*")).markAs("Noun").
      withDependent("nmod", NodePattern.N
                      .withDependent("case", NodePattern.N.form("of").directlyAfter("Noun"))
                      .andNot(CommonPatterns.possiblySkipDown("compound", EnglishTreePatterns.typeSynonyms))).
      and((node, match) -> {
        // One corrector per mapped verb, added in list order, so a noun with two verbs gets two
        // alternative suggestions.
        for (String verb : MissingVerb.nounsToVerbs.get(node.lowForm())) {
          match = match.withCorrector(
            NodeCorrector.replaceNodes(node.neighbor(-1), node.neighbor(1), "to " + verb));
        }
        return match;
      }).message("Use a verb instead of '$_'?");
  }

  /**
   * Turns "make X ADJ-er" or "make X more ADJ" into a single verb from the table, so "make the
   * text clearer" becomes "clarify the text". A plain JJ only matches with a "more" dependent.
   * Adjectives with conjuncts, a marked subclause, a pre-head word other than "more", or a
   * following hyphen are skipped.
   */
  private static NodePattern makeAdj() {
    // Adjective lemmas mapped to their verb forms. Only lemmas listed here can match, both in the
    // pattern and in the lookup below.
    Map<String, String> map = new HashMap<>();
    map.put("broad", "broaden");
    map.put("clear", "clarify");
    map.put("complicated", "complicate");
    map.put("deep", "deepen");
    map.put("diverse", "diversify");
    map.put("intense", "intensify");
    map.put("short", "shorten");
    map.put("simple", "simplify");
    map.put("soft", "soften");
    map.put("weak", "weaken");
    map.put("wide", "widen");
    // An advcl or ccomp that has a marker or a "where" adverb. It is refused both on the adjective
    // and, after the chain, on "make" itself.
    NodePattern withMarkedSubclause = NodePattern.N.withDependent("advcl|ccomp", or(
      NodePattern.N.withDependent("mark"),
      NodePattern.N.withDependent("advmod", NodePattern.N.form("where"))
    )).trace("withMarkedSubclause");

    // The object slot is either a real object or an expletive directly after "make"; both are
    // marked "Obj" for the expletive check later.
    return NodePattern.N.lemma("make").markAs("Make").noDependents("parataxis").
      andOr(
        N.withDependent("obj", NodePattern.N.markAs("Obj")),
        N.withDependent("expl", NodePattern.N.directlyAfterHead().markAs("Obj"))).
      withDependent("xcomp|advmod", NodePattern.N.lemma(map.keySet()).
      andOr(
        NodePattern.N.pos("JJR"),
        NodePattern.N.pos("JJ").withDependent("amod|advmod", NodePattern.N.form("more").markAs("More")
        )).
      noDependents("conj").
      andNot(withMarkedSubclause).
      noDependents(NodePattern.N.beforeHead().noForm("more")).
      andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE)).
      and(custom((adj, match) -> {
        Node make = match.getMarkedNode("Make");
        Node more = match.findMarkedNode("More");
        // The lemma is taken from the first JJ or JJR reading of the adjective, so "clearer" gives
        // "clear". When the pattern matched through a different reading, the map lookup fails and
        // the match is rejected (null).
        Optional<String> adjLemma = StreamEx.of(adj.tokenReadings()).findFirst(r -> r.hasPos("JJR?")).map(r -> r.lemma());
        Node obj = match.getMarkedNode("Obj");
        // An expletive "it" is removed only when the adjective has its own clausal complement, as
        // in "make it clearer that" becoming "clarify that".
        NodeCorrector removeExpletive = obj.hasForm("it") && adj.hasDependent("ccomp") ? NodeCorrector.replace(obj, "") : null;
        if (adjLemma.isPresent() && map.containsKey(adjLemma.get())) {
          // Changes the lemma of "make" to the table verb while keeping its inflection; this is
          // joined after removing the adjective (and "more").
          NodeCorrector replaceMakeByTable = EnglishTreePatterns.changeVerbLemma(map.get(adjLemma.get())).corrector(make);
          return match.withCorrector(
            (more != null ? NodeCorrector.replaceNodes(more, adj, "") : NodeCorrector.removeNode(adj))
              .join(replaceMakeByTable)
              .join(removeExpletive));
        }
        return null;
      }))
    ).andNot(withMarkedSubclause).message("Use a shorter expression?");
  }

  /**
   * startIndex is the negative offset from "fact" to the first word of the phrase, and the end is
   * "that" (neighbour 1). When "fact" is the root, or the phrase start follows "is", only
   * "because" is offered: "is due to the fact that" becomes "is because". Otherwise "since" is
   * offered, and "because" as well when "fact" comes after its head.
   */
  private static NodePattern replaceFactWithBecauseSince(int startIndex) {
    NodePointer start = NodePointer.neighbor(startIndex);
    NodePointer end = NodePointer.neighbor(1);
    NodePattern afterIs = NodePattern.N.withNeighbor(startIndex, NodePattern.N.directlyAfter(NodePattern.N.form("is")));
    return NodePattern.or(
      NodePattern.or(NodePattern.ROOT, afterIs).correct(NodeCorrector.replaceNodes(start, end, "because")),
      NodePattern.not(afterIs).
        andOptionally(NodePattern.N.afterHead().correct(NodeCorrector.replaceNodes(start, end, "because"))).
        correct(NodeCorrector.replaceNodes(start, end, "since")));
  }

  /**
   * Anchored on have/has/had in "have an/the/no option/ability to". In the first branch, "have" is
   * itself a to-infinitive or sits under a base auxiliary or modal, as in "will have the ability
   * to"; there the words through option/ability become "be able", or "not be able" with "no". In
   * the second branch, "have" is finite, or carries a do/have auxiliary marked "Finite" with an
   * optional negation; that case is rewritten with can/could forms through the custom step.
   */
  private static NodePattern haveOptionAbility() {
    return NodePattern.N.inFormSequence(0, "has|have|had", "an|the|no", "option|ability", "to").
      reportEverythingTouched().
      andOr(
        // option/ability to + infinitive
        or(
          EnglishTreePatterns.withToMark,
          CommonPatterns.skipConjUp(NodePattern.N.withDependent("aux", NodePattern.or(
            EnglishTreePatterns.baseAux.noLemma("do"),
            CommonPatterns.capitalized.potentialPos("MD"))))
        ).andOr(
          NodePattern.N.withNeighbor(1, NodePattern.N.form("no")).
            correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "not be able")),
          NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "be able"))
        ),
        or(
          NodePattern.N
            .withDependent("aux", NodePattern.N.lemma("do|have").markAs("Finite")).reportRangeTo("Finite").
            andOptionally(NodePattern.N.directlyAfter(EnglishTreePatterns.negation.markAs("Negation"))),
          NodePattern.N.markAs("Finite")).
      and((node, match) -> {
        Node finite = match.getMarkedNode("Finite");
        Node not = match.findMarkedNode("Negation");
        // "has no ability to" counts as negated even without a "not" token, which is passed on to
        // suggestCan as a custom negation.
        boolean noProblem = node.neighbor(1).hasForm("no");
        Node prev = finite.prevNode();
        // An adverb just before the finite verb that modifies it is moved after the modal. "She
        // usually has the ability to swim" is replaced from "usually" onward, giving "She can
        // usually swim".
        boolean moveAdv = prev != null && prev.hasHeadRelation("advmod") && prev.head() == finite;
        String suffix = moveAdv ? " " + prev.phraseText() : "";
        Node replacementStart = moveAdv ? prev.phraseStart() : finite;
        List<String> replacements = suggestCan(finite, not, noProblem);
        // The span runs from the finite verb (or the adverb phrase) through "to". The moved adverb
        // is reported too, because it lies outside the matched sequence.
        return match.withCorrector(
            NodeCorrector.replaceNodes(replacementStart, node.neighbor(3), () -> replacements.stream().map(r -> r + suffix).toList())).
          withReportedNode(moveAdv ? prev : null);
      })
    );
  }

  /**
   * Returns can/could forms for a finite verb and an optional negation. Without any negation, the
   * only option is "can" or "could". With negation, the list can hold "cannot"/"could not" and
   * "can't"/"couldn't", depending on contraction and the two English parameters. The list may be
   * empty when neither parameter allows a form.
   */
  private static List<String> suggestCan(Node finite, @Nullable Node not, boolean customNegation) {
    // Past when the verb is VBD or is an auxiliary "have". For example, "has had the ability"
    // gives "could", while "has the ability" gives "can".
    boolean present = !finite.hasPos("VBD") && (!finite.hasHeadRelation("aux") || !finite.hasLemma("have"));
    boolean finiteContracted = EnglishTreePatterns.startsWithApostrophe.matches(finite);
    // A contracted past verb needs a leading space in its replacement, because the apostrophe
    // token has no space before it in the text.
    if (not == null && !customNegation) return List.of(present ? "can" : finiteContracted ? " could" : "could");
    boolean notContracted = not != null && !not.hasForm("not");
    List<String> replacements = new ArrayList<>();
    // The full forms are offered only when neither word is contracted and the full-forms parameter
    // accepts the verb.
    if (!finiteContracted && (not == null || !notContracted) && EnglishParameters.suggestFullForms.matches(finite)) {
      replacements.add(present ? "cannot" : "could not");
    }
    // The contracted forms are offered when either word was already contracted, or when there is
    // no negation token and the contracted-forms parameter accepts the verb.
    if (finiteContracted || notContracted ||
        not == null && EnglishParameters.suggestContractedForms.matches(finite)) {
      // original apostrophe, or the one from ``don't'':
      char apos = notContracted ? not.form().charAt(1) : finiteContracted ? finite.form().charAt(0) : '’';
      // "ca"+"n"+apostrophe+"t" gives "can't", and "could"+"n"+apostrophe+"t" gives "couldn't",
      // using the chosen apostrophe character.
      replacements.add((present ? "ca" : "could") + "n" + apos + "t");
    }
    return replacements;
  }

  /**
   * Matches "give" with an indirect object and an object "permission" or "ability" whose "to"
   * follows it directly. Each mapped verb replaces "give" and removes the noun phrase: "gave him
   * the permission to leave" becomes "permitted him to leave" or "allowed him to leave".
   */
  private static NodePattern giveAbstractNounTo() {
    Map<String, List<String>> map = new HashMap<>();
    map.put("ability", List.of("allow"));
    map.put("permission", List.of("permit", "allow"));
    return NodePattern.N.lemma("give").
      withDependent("iobj").
      withDependent("obj", N.form("permission|ability").markAs("Noun").
                      withDependent("acl", NodePattern.N.withDependent("mark", N.form("to").directlyAfter("Noun"))))
             .and((node, match) -> {
               Node noun = match.getMarkedNode("Noun");
               // The pattern admits only "permission" and "ability", both keys here, so the lookup
               // returns one or two verbs.
               List<String> suggestions = map.get(noun.lowForm());
               List<NodeCorrector> correctors = StreamEx.of(suggestions).map(
                 s -> changeVerbLemma(s).corrector(node).
                   join(NodeCorrector.replaceNodes(noun.phraseStart(), noun, ""))).toList();
               return match.withCorrectors(correctors);
             })
      .message(SHORTER_VERB_MSG);
  }

  /**
   * Combines haveOptionAbility with "have a/an tendency/inclination to" and "have a/an effect
   * on/upon". An effect with substantial, significant, great or strong is skipped. "have" takes
   * the mapped lemma, and the noun phrase is removed through the noun or the preposition: "has an
   * effect on sales" becomes "affects sales", and "has a tendency to lie" becomes "tends to lie".
   */
  private static NodePattern haveAbstractNoun() {
    Map<String, String> map = new HashMap<>();

    map.put("tendency", "tend");
    map.put("inclination", "incline");
    map.put("effect", "affect");
    return or(
      haveOptionAbility(),
      NodePattern.N.lemma("have").withDependent("obj",
                                  N.andOr(
                                    N.form("tendency|inclination").withDependent("acl", EnglishTreePatterns.withToMark),
                                    N.lemma("effect").noDependents(
                                      "amod", N.noForm("substantial|significant|great|strong")).
                                      withDependent("nmod", N.withDependent("case", N.form("upon|on").markAs("Prep")))).
                                    markAs(
                                      "haveAbstractNoun").withDependent("det", NodePattern.N.form("an?"))).
        and((node, match) -> {
          Node noun = match.getMarkedNode("haveAbstractNoun");
          Node prep = match.findMarkedNode("Prep");
          // The first lemma reading of the matched noun selects the verb; the three keys cover the
          // nouns the pattern accepts.
          String replacement = map.get(noun.lemmaReadings().getFirst());
          return match.withCorrector(
            EnglishTreePatterns
              .changeVerbLemma(replacement)
              .corrector(node)
              .join(NodeCorrector.replaceNodes(noun.phraseStart(), prep == null ? noun : prep, "")));
        }))
      .message(SHORTER_VERB_MSG);
  }
}
