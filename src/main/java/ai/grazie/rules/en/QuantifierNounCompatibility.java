/*
 * Builds one dependency-tree pattern that flags mismatches between an English quantifier or
 * determiner (fewer, less, many, much, all, each, various, both, enough, other, this/these,
 * numerals, "number of") and the grammatical number or countability of the noun it modifies, and
 * attaches messages and corrections. Shared static patterns such as definitelySg,
 * possiblyUncountable and pluralNummod are the filters that most sub-rules start from, and several
 * are package-visible. pattern() ORs sixteen private factory methods, each of which builds new
 * pattern objects on every call. Several sub-rules end in lambdas that call toPlural,
 * fixAgreement, joinCorrectors or AgreementSet to turn a match into corrections. Nodes tagged with
 * markAs earlier in a chain are read later in the same chain through getMarkedNode or
 * markedNodeMatches.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings({"SimplifiableIfStatement"})
class QuantifierNounCompatibility {
  // Time units plus the lemmas "star" and "mile": nouns that have a plural form but are read as
  // amounts. The "less" conjunct branch and "much of" skip them.
  private static final NodePattern units = NodePattern.or(Semantics.timeUnits,
    NodePattern.N.lemma("star|mile")); // pluralizable, while usually not used with many/few
  // Succeeds only when the tree support can inflect the node from NN to NNS, meaning a plural form
  // exists. xOfSg and numSingular require it before they suggest pluralizing.
  private static final NodePattern hasPlural = NodePattern.custom(n -> !n.tree().treeSupport().inflectNode(n, "NN", "NNS").isEmpty());

  // A noun with no copula and no possible verb tag that still has its own nominal subject or is
  // attached as ccomp/acl, so it heads a clause like a predicate. definitelySg excludes it.
  private static final NodePattern nounUsedInsteadOfVerb =
    NodePattern.N.noDependents("cop").noPotentialPos("VB.*").andOr(
      NodePattern.N.withDependent("nsubj"),
      NodePattern.N.withHeadRelation("ccomp|acl")
    );
  // sg nouns that can't receive many/few and can't be safely pluralized by adding an "s" without additional checks
  static final NodePattern definitelySg =
    NodePattern.N.pos("NN")
      .noPos("NNP|NNS") // overlapping POS (e.g. "experts") is often mis-tagged by morphan
      .andNot(NodePattern.N.pos("JJ.*").withDependent("det", NodePattern.N.form("the"))) // it's quite likely an adjective
      .andNot(Semantics.color) // it can actually be plural: "oranges" or "cyans"
      .andNot(CommonPatterns.beforeSlashOrParenth)
      .andNot(NodePattern.N.withDependent("conj", NodePattern.N.withDependent("compound"))) // would suggest both as plural
      .andNot(NodePattern.N.withDependent("amod", NodePattern.N.withDependent("cc"))) // it could be "(A) and (B) owner"
      .andNot(nounUsedInsteadOfVerb)
      .noDependents("appos", NodePattern.N.directlyAfterHead().pos("NNS"))
      .andNot(NodePattern.N.potentialPos("JJ.*")
                .directlyBefore(CommonPatterns.comma.withHead("punct", EnglishCrazyParseDetector.oblWithoutCase.withDependent("amod"))))
      .andNot(Semantics.adjectivesPossiblyDenotingGroups)
      .noForm("several|class|fold|means|baht|staff|(meta|geo)?data")
      .andNot(NodePattern.N.inFormSequence(0, "coup", "d..tats"))
      .andNot(Number.anyPercent);
  // Lemmas that may be uncountable unless they are known to be countable, plus "up" with a
  // compound dependent. It is used both to hold back pluralization and to offer a
  // singular-uncountable reading instead.
  static final NodePattern possiblyUncountable = NodePattern.or(
    Semantics.possiblyUncountableLemma.andNot(Semantics.definitelyCountable),
    NodePattern.N.form("up").withDependent("compound") // for "many ups"
  );
  // Uses Number.nounNumber, so it only matches nouns that this morphology call classifies as
  // plural.
  private static final NodePattern plural = NodePattern.custom(n -> Number.nounNumber(n) == Number.plural);

  // Matches the middle token of a "{", token, "}" sequence. The offset 1 puts this node second, so
  // single tokens in braces are never treated as counting numerals.
  private static final NodePattern inBraces = NodePattern.N.inFormSequence(1, "\\{", ".*", "}");

  // Matches "lot" (offset 1 in "a lot of") when it has a copula and a subject or expletive "it",
  // "that", "there" or "here", as in "that is a lot of …". pluralRequiringGroup excludes this
  // case.
  private static final NodePattern informalLotOfNN =
    NodePattern.N.inFormSequence(1, "a", "lot", "of").withDependent("cop").withDependent("nsubj|expl", NodePattern.N.form("it|that|t?here"));
  // Nouns after which an "of" complement should be plural: group nouns, the lemma "group", and a
  // percent that heads a subject whose finite verb is plural. Compound dependents are allowed only
  // when they stand directly before a per-cent node.
  private static final NodePattern pluralRequiringGroup =
    NodePattern.or(
      Semantics.numberDelegatingGroup,
      Semantics.plainGroup,
      NodePattern.N.lemma("group"),
      Number.anyPercent.withHead("nsubj.*",
        NodePattern.custom(p -> Number.verbNumber(EnglishTreePatterns.findFiniteVerb(p)) == Number.plural))
    )
      .noDependents("compound", NodePattern.not(NodePattern.N.directlyBefore(Number.perCent)))
      .andNot(informalLotOfNN);
  // Lemmas that possiblyUncountable may catch but for which no singular-uncountable correction
  // should be offered. Several patterns subtract it from possiblyUncountable.
  private static final NodePattern noSuggestUncountable =
    NodePattern.N.lemma("response|flight|gym|company|suggestion|dawn|country|comment");
  // A noun counts as safely pluralizable inside a group only if it is not possibly uncountable
  // (the noSuggestUncountable lemmas are still allowed), has no gerund reading, and is not a
  // possibly non-pluralizable group.
  private static final NodePattern definitelyPluralizableGroupMember =
    NodePattern.not(possiblyUncountable.andNot(noSuggestUncountable)).andNot(NodePattern.N.potentialPos("VBG")).andNot(Semantics.possiblyNonPluralizableGroup);
  // Matches a plural-requiring group noun whose nmod is a singular, pluralizable member, as in "a
  // group of student".
  static final NodePattern groupNumberIssue = pluralRequiringGroup.withDependent("nmod", definitelySg.and(definitelyPluralizableGroupMember));


  // These regexes feed pluralNummod's excluded forms. year matches 1000–2999, order matches
  // ordinal-like tokens such as "5th", roman matches numeral letters such as "XIV", and resolution
  // matches forms such as "1920x1080". A matching numeral is never treated as one that requires a
  // plural noun.
  private static final String year = "[12]\\d\\d\\d";
  private static final String phone = "911|112";
  private static final String order = "\\d+[a-z]+";
  private static final String roman = "[IVXLCDM]+";
  private static final String resolution = "\\d+x\\d+";

  private static final NodePattern zero = NodePattern.N.form("zero|0");
  // "zero result" is OK
  private static final NodePattern zeroExceptions = zero.withHead(NodePattern.or(possiblyUncountable, NodePattern.N.withDependent("nmod:poss")));

  // A three-digit code from 100 to 599 that either modifies "error", "response" or "page" as
  // nummod, or starts one of the listed status phrases, for example "400 bad request" or "504
  // gateway". pluralNummod excludes it, so the following noun stays singular.
  private static final NodePattern httpStatusCode =
    NodePattern.N.form("[12345]\\d{2}")
      .andOr(
        NodePattern.N.withHead("nummod", NodePattern.N.form("error|response|page")),
        NodePattern.N.inFormSequence(0, "205", "reset", "content"),
        NodePattern.N.inFormSequence(0, "308", "permanent", "redirect"),
        NodePattern.N.inFormSequence(0, "400", "bad", "request"),
        NodePattern.N.inFormSequence(0, "402", "payment"),
        NodePattern.N.inFormSequence(0, "409", "conflict"),
        NodePattern.N.inFormSequence(0, "411", "length"),
        NodePattern.N.inFormSequence(0, "412|428", "precondition"),
        NodePattern.N.inFormSequence(0, "413", "payload"),
        NodePattern.N.inFormSequence(0, "421", "misdirected", "request"),
        NodePattern.N.inFormSequence(0, "422", "unprocess[ia]ble", "content"),
        NodePattern.N.inFormSequence(0, "424", "failed", "dependency"),
        NodePattern.N.inFormSequence(0, "426", "upgrade"),
        NodePattern.N.inFormSequence(0, "502", "bad", "gateway"),
        NodePattern.N.inFormSequence(0, "504", "gateway")
      );

  // A numeral or letter word before its head that should make that noun plural. The excluded forms
  // remove "1", "01" and "-1" (via -?0*1), leading-zero numbers, digits mixed with letters, tokens
  // containing ':' '/' or '.', years, phone codes, ordinals, resolutions and roman numerals. For
  // example "5" passes, "1.5" fails on the dot rule, "1990" fails as a year and "3rd" fails both
  // the mixed-character and the order rule. The remaining conditions drop neighbours that signal
  // ranges, units, currency or quoting.
  static final NodePattern pluralNummod =
    NodePattern.or(CommonPatterns.withNumberLikeForm, CommonPatterns.letterWord.pos(".*")).beforeHead()
      .noForm("\\+\\d+|-?0*1|0\\d+|\\d.*[^\\d,_.].*|one|times|twice|half|a|unit|every|any|en|.*[:/].*|.*\\..*" +
              ("|" + year) + "|" + phone + "|" + order + "|" + resolution + "|" + roman)
      .andNot(httpStatusCode)
      .andNot(zeroExceptions)
      .noLemma("part|half|third|quarter|most|rest|majority|minority")
      .andNot(NodePattern.N.inFormSequence(1, "a", ".*,.*")) // a 30,000 metric ton
      .andNot(NodePattern.N.directlyBefore(
        NodePattern.or(NodePattern.N.form("[-+);.]|to|x|by|VAC|due|per"), EnglishTreePatterns.aposOrQuote)  // 5+ to
      ))
      .andNot(NodePattern.N.directlyAfter(
        NodePattern.or(NodePattern.N.form("[-=:]|[$\u00a3\u20ac\u00a5\u20bd]"), EnglishTreePatterns.aposOrQuote) // 5'er
      ))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("nummod"))) // hundreds of 400,000s
      .andNot(inBraces)
      .andNot(NodePattern.N.directlyAfter(CommonPatterns.capitalizedMiddle)) // Big5 mail provider
      .andNot(SpellingRules.numberWithSeparateSuffix) // Ironman 70.3 triathlon
      .andNot(CommonPatterns.afterSkipping(
          CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.form(year)))// 1979-80 border war
      .noDependents("conj", NodePattern.N.form("half"))
      .noDependents("nmod")
      .noDependents("compound", NodePattern.N.noPos("CD")); // slightly smaller vs 123
  // Matches the token directly before a "cc" whose head can be a noun, has no case or subject
  // dependents, and either reaches an amod/compound through nmod or sits directly before another
  // noun. This is the "A and B noun" shape where a compound was parsed as a coordination, and the
  // singular checks skip its first part.
  private static final NodePattern misparsedCompoundConjStart = NodePattern.N.directlyBefore(
    NodePattern.N.withHead("cc",
      NodePattern.N.potentialPos("NN.*").noDependents("case|nsubj(:pass|:outer)?|csubj(:pass)?|expl").andOr(
        CommonPatterns.possiblySkipDown("nmod", NodePattern.N.withDependent("amod|compound")),
        NodePattern.N.directlyBefore(NodePattern.N.pos("NN.*"))
      )
    )
  );
  // The second half of that shape: a conj of a compound-attached word that has its own cc and
  // stands directly before a noun.
  private static final NodePattern misparsedCompoundConjEnd = NodePattern.N.withHead(
    "conj", NodePattern.N.withHeadRelation("compound")
  ).withDependent("cc").directlyBefore(NodePattern.N.pos("NN.*"));

  // Matches a word directly before a head that could be a VBZ verb, marked as the candidate
  // subject. The head must have no case dependent, must not itself be an nsubj, and must not be
  // the object of "have" or of a definitely transitive verb. much() excludes these matches, so
  // "much" stays unflagged when the following word may be the sentence's verb.
  static final NodePattern quantifiedNpVsCcompAmbiguity = NodePattern.N.directlyBeforeHead().markAs("SubjCandidate").withHead(
    NodePattern.N.potentialPos("VBZ").and((node, match) -> {
      // "correctly" parsed sentences like "the ability to top 2/3 of ..." and "the 'position' of a quarter of it is"
      Node subj = match.getMarkedNode("SubjCandidate");
      // The head is retagged without context. The match survives only if none of its verb readings
      // has the candidate as a semantically unlikely subject, so a plausible subject-verb reading
      // keeps the quantifier unflagged.
      return node.tagIndependently().tokenReadings().stream().noneMatch(r ->
        r.pos() != null && r.lemma() != null && r.pos().startsWith("V") && SemCompatibility.forSubject(r.lemma(), subj) == SemCompatibility.Unlikely) ? match : null;
    })
      .noDependents("case")
      .andNot(NodePattern.N.withHeadRelation("nsubj"))
      .andNot(NodePattern.N.withHead("obj", NodePattern.or(NodePattern.N.lemma("have"), EnglishValences.definitelyTransitive)))
  ).andNot(CommonPatterns.possiblySkipUp("amod", NodePattern.N.withDependent("det|advmod", NodePattern.N.form("this"))));  // "this" cop NN - the copula is the root here

  // "quota" and "allowance" are excluded from xOfSg and enoughSg.
  private static final NodePattern amountNoun = NodePattern.N.form("quota|allowance");

  // Three routes for "fewer". Before an uncountable noun it suggests "less". Before a singular
  // countable noun with no dependents and no following numeral sibling it suggests "lower". As a
  // copular predicate with a singular subject it also suggests "lower". "fewest" before a singular
  // countable noun suggests "lowest".
  private static NodePattern fewerLower() {
    NodePattern fewer = NodePattern.N.form("fewer").noDependents("obl:npmod").andOr(
      NodePattern.N.withHead("amod", NodePattern.or(Semantics.definitelyUncountableNoun, possiblyUncountable.pos("NN"))).and(
        wrongQuantifier("uncountable", "less")
      ),
      NodePattern.N.withHead("amod",
        definitelySg.andNot(possiblyUncountable)).noDependents()
          .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("nummod"))) // "fewer two hours"
          .and(wrongQuantifier("singular", "lower")),
      NodePattern.N.withDependent("cop").withDependent("nsubj",
        definitelySg.andNot(possiblyUncountable).message("Use 'lower' with singular nouns like '$_'")
      ).correct(NodeCorrector.replace("lower"))
    );
    // Same singular-countable condition as the second "fewer" branch, with the superlative
    // replacement.
    NodePattern fewest = NodePattern.N.form("fewest").withHead("amod",
      definitelySg.andNot(possiblyUncountable)).and(wrongQuantifier("singular", "lowest"));
    return NodePattern.or(fewer, fewest);
  }

  private static NodePattern lessFewer() {
    // "Less" is marked so the inner alternative can test the quantifier itself. In "less and less"
    // both tokens are replaced with "fewer", the second through neighbor offset 2. Otherwise only
    // this token is replaced. A second route flags "less" coordinated with a plural countable noun
    // that is not a unit.
    NodePattern less = NodePattern.N.form("less").markAs("Less").noDependents("obl.*", NodePattern.N.form("%")).andNot(
      CommonPatterns.capitalized.withHead(NodePattern.N.form("files"))  // like Less files, more speed
    ).andNot(
      NodePattern.N.inFormSequence(1, "or", "less")  // like "less than our means or less"
    ).andOr(
      NodePattern.N.beforeHead()
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("amod"))) // "less stuff is good" => "the less stuff"
        .withHead("amod",
          plural.noForm("taxes").noHeadRelation("parataxis").and(
            toSingularUncountableOr(NodePattern.markedNodeMatches("Less",
              NodePattern.or(
                NodePattern.N.inFormSequence(0, "less", "and", "less").correct(NodeCorrector.replace("fewer").join(NodeCorrector.replace(NodePointer.neighbor(2),"fewer"))),
                NodePattern.N.correct(NodeCorrector.replace("fewer"))
              )
            ))
          )
        )
        .andNot(NodePattern.N.directlyBeforeHead().directlyAfter(NodePattern.N.pos("NN.*"))) // less-developed countries
        .message("'less' can only occur with singular uncountable nouns"),
      NodePattern.N.withHead("conj",
        plural.andNot(possiblyUncountable).andNot(units) // e.g. less 5 kilometers
      ).and(wrongQuantifier("countable", "fewer"))
    );
    // "least" modifying a plural noun with no adjective after it: suggests "fewest", plus a
    // singular-inflection correction when the noun may be uncountable.
    NodePattern least = NodePattern.N.form("least").markAs("Least").withHead(
      "amod",
      plural
        .noForm("problems|regrets|resources|changes|percentages")
        .andOptionally(
          possiblyUncountable.correct(NodeCorrector.inflect("NN"))
        )
        .noDependents("amod", NodePattern.N.after("Least"))
    ).correct(NodeCorrector.replace("fewest")).message("'least' can only occur with singular uncountable nouns");

    return NodePattern.or(less, least);
  }


  // "various" before a singular countable noun gets a plural correction through toPlural. A
  // possessor head is skipped, because there the quantifier reads more like part of a noun.
  private static NodePattern various() {
    return NodePattern.N.form("various").withHead("amod",
        definitelySg.andNot(possiblyUncountable).includeIntoReport()
          .noHeadRelation("nmod:poss") // various world's countries, i.e. more a noun than an adjective
          .and(QuantifierNounCompatibility::toPlural)
        ).message("Use plural nouns after 'various'");
  }


  // "all" as a dependent-free determiner before a singular countable noun. It is rejected for
  // possessors, quotations, time units, numerals, "all way to", participles that follow, and nouns
  // that may lack an article. The final exclusions work on "all" itself: capitalized uses, "first
  // of all", "in all likelihood", "all hail", and uses after "be" or a hyphen.
  private static NodePattern all() {
    return NodePattern.N.form("all").beforeHead().markAs("All").noDependents().withHead("det", definitelySg
      .andNot(possiblyUncountable.andNot(noSuggestUncountable).andNot(EnglishTreePatterns.typeSynonyms)) // a variety of
      .includeIntoReport()
      .andNot(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nmod:poss|appos|amod"))) // all Toyota's operations
      .andNot(NodePattern.N.anyMatchUntil("All", EnglishTreePatterns.quotations)) // all 'It wasn't me'
      .noDependents("case", NodePattern.N.after("All")) // hack: in all was parsed as an error-case
      .andNot(NodePattern.N.withHead("obj", EnglishTreePatterns.compound))
      .andNot(NodePattern.N.withHead("nsubj.*", NodePattern.N.withHeadRelation("csubj")))
      .andNot(Semantics.timeUnits)
      .andNot(NodePattern.not(CommonPatterns.capitalizedMiddle).withDependent("compound", CommonPatterns.capitalizedMiddle))
      .andNot(NodePattern.N.potentialPos("CD")) // he said he wanted all 15
      .andNot(NodePattern.N.inFormSequence(0, "ratio", "\\d+.*")) // it's singular in existing forms "ratio of..."
      .andNot(NodePattern.N.inFormSequence(0, "way", "to")) // "all way to fix ..."
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("VBN"))) // the napkins were all frayed
      .andNot(Articles.allowMissingArticle.andNot(CommonPatterns.firstPhrase))  // all east part is closed
      .and(QuantifierNounCompatibility::toPlural)
    ).andNot(CommonPatterns.capitalizedMiddle.withHead(NodePattern.not(CommonPatterns.capitalizedMiddle)))
     .andNot(NodePattern.N.inFormSequence(2, "first|most", "of", "all")) // like "PersonX has first of all left elbow, then right elbow"
     .andNot(NodePattern.N.inFormSequence(1, "in", "all", "likelihood"))
     .andNot(NodePattern.N.directlyBefore(NodePattern.or(NodePattern.N.form("hail"), CommonPatterns.HYPHEN_NODE))) // "all hail the king" or "ringleader of all-hail movement"
     .andNot(NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.lemma("be"), CommonPatterns.HYPHEN_NODE))) // "are all green"
     .message("Use plural nouns after 'all'");
  }

  // "number of X" with a singular X marked Sg. For an uncountable X, "a number of" becomes "much"
  // or "a good deal of": the span from the token before "number" to "of" is replaced, so
  // adjectives inside it are kept. Failing that, "number" becomes "amount", except before "build"
  // or "port". For a countable X without determiner or possessor, X is pluralized.
  private static NodePattern numberAmountOf() {
    NodePattern numberOf = definitelySg.withDependent("case", NodePattern.N.form("of"))
      .markAs("Sg")
      .withHead("nmod", NodePattern.N.lemma("number")
        .noDependents("compound")
        .noDependents("nmod", NodePattern.or(NodePattern.N.noDependents("case"), NodePattern.N.before("Sg"))) // the number of the employers of ...
        .noDependents("conj", NodePattern.N.afterHead().before("Sg")) // the number and amount of the countries
      )
      .noDependents("compound|nummod", EnglishTreePatterns.number)
      .andNot(NodePattern.or(
        NodePattern.N.withDependent("appos", NodePattern.N.pos("NNS")), // "a number of commodities" parsed with "a number" as apposition
        NodePattern.N.withNextSibling(NodePattern.N.pos("NNS").withHeadRelation("appos")) // e.g. the number of corpses, prisoners and civilian casualties
      ).trace("compound misparsed as appos"))
      .and(NodePattern.or(
        possiblyUncountable.and(NodePattern.or(
          NodePattern.N.withHead(NodePattern.N.inFormSequence(1, "a", "number", "of").correct(
            NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), "much", "a good deal of") // preserve "a massive number"
          )).message("Use 'much' with uncountable nouns like '$_'"),
          NodePattern.N.noLemma("build|port")
            .withHead(NodePattern.N.correct(NodeCorrector.replace("amount")))
            .message("Don\u2019t use 'number' with uncountable nouns")
        )),
        NodePattern.not(possiblyUncountable).noDependents("det|nmod:poss")
          .and(QuantifierNounCompatibility::toPlural).message("Use plural nouns after 'number of'")
      ));
    // "amount(s)/deal/smidge of" with a plural countable noun. The marked quantifier becomes
    // "numbers" when it is tagged NNS and "number" otherwise. toSingularUncountableOr can also
    // offer the singular uncountable noun, and the listed currency and resource lemmas are left
    // alone.
    NodePattern amountOf = NodePattern.N.inFormSequence(0, "amounts?|deal|smidge", "of")
      .markAs("Amount")
      .withDependent("nmod", plural.markAs("Plural").andNot(Semantics.uncountableOnlyWhenPlural).andNot(EnglishTreePatterns.typeSynonyms) // be careful with "variety of"
                               .noLemma("calorie|resource|baht|dollar|euro|pound|ruble|note|banknote") // but "a huge amount of plastic bags"!
                               .withDependent("case", NodePattern.N.form("of")).and(
                               toSingularUncountableOr(
                                 NodePattern.markedNodeMatches("Amount", NodePattern.N.pos("NNS").correct(NodeCorrector.replace("numbers"))),
                                 NodePattern.N.correct(NodeCorrector.replace(NodePointer.marked("Amount"), "number"))
                               )
                             )
      ).message("Use 'number' with countable noun '$Plural'?");

    return NodePattern.or(numberOf, amountOf);
  }

  private static NodePattern much() {
    // "much of" with a plural, non-unit oblique. If "of" directly precedes a possessor, only
    // "much" becomes "many" ("many of John's books"). If it precedes "the", one option replaces
    // "much of the" with "many" and another replaces just "much". Otherwise "much of" collapses to
    // "many" ("much of students" → "many students").
    NodePattern muchOf = NodePattern.N.inFormSequence(0, "much", "of").markAs("Much")
      .withDependent("obl", plural.andNot(units)
        .withDependent("case", NodePattern.N.form("of").markAs("Of"))
        .message("'much' can only occur with singular uncountable nouns").and(
          toSingularUncountableOr(
            NodePattern.markedNodeMatches("Of", NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("nmod:poss")))
              .correct(NodeCorrector.replace(NodePointer.marked("Much"), "many")),
            NodePattern.markedNodeMatches("Of", NodePattern.N.directlyBefore(NodePattern.N.form("the").markAs("The")))
              .correct(NodeCorrector.replaceNodes(NodePointer.marked("Much"), NodePointer.marked("The"), "many"))
              // another correction: plural countable nouns after "The"
              .correct(NodeCorrector.replace(NodePointer.marked("Much"), "many")),
            NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.marked("Much"), NodePointer.marked("Of"), "many"))
          )
        )
      );
    // Finds the noun in three ways: "much" as its amod, "much more" with "more" as its amod, or
    // "much" as an advmod beside an object without determiner or possessor. A plural noun then
    // triggers "many". "how much", "was/'s much" and the verb ambiguity are excluded.
    NodePattern much = NodePattern.N.form("much").markAs("Much").andOr(
      NodePattern.N.beforeHead().withHead("amod", NodePattern.N.markAs("Noun")),
      NodePattern.N.directlyBefore(
        NodePattern.N.form("more").beforeHead().markAs("More")
          .withHead("amod", NodePattern.N.noDependents("amod",
            NodePattern.N.noPotentialPos("NN").beforeHead().after("More"))
            .markAs("Noun"))
      ),
      NodePattern.N.withHeadRelation("advmod").withNextSibling(
        NodePattern.N.withHeadRelation("obj").noDependents("det|nmod:poss").markAs("Noun")
      )
    ).and(NodePattern.markedNodeMatches("Noun",
      plural.message("Use 'many' with plural nouns like '$_'").and(
        toSingularUncountableOr(
          NodePattern.N.correct(NodeCorrector.replace(NodePointer.marked("Much"), "many"))
        )
      )
    )).andNot(quantifiedNpVsCcompAmbiguity)
      .andNot(CommonPatterns.afterSkipping(NodePattern.N.pos("RB"), NodePattern.N.form("was|[i'\u2019`\u2018]s")))
      .noDependents("mark|advmod", NodePattern.N.form("how"));
    return NodePattern.or(
      much,
      muchOf
    );
  }

  // do NOT reuse the same patterns in other rule sets
  static NodePattern pattern() {
    // Each factory call builds new pattern objects, so this OR always gets its own instances. A
    // match from any one of the sixteen sub-rules is reported.
    return NodePattern.or(
      fewerLower(),
      lessFewer(),
      manyFewSeveral(),
      various(),
      all(),
      eachPlural(),
      much(),
      numberAmountOf(),
      xOfSg(),
      bothSg(),
      enoughSg(),
      otherSingular(),
      numSingular(),
      numBillions(),
      oneThisThese(),
      noThis()
    );
  }

  private static NodePattern manyFewSeveral() {
    // The head noun must be singular and countable, must not be a number word such as "dozen" or
    // "billion", must not have a verb or participle reading, and must not be a unit abbreviation.
    // Any compound use must sit inside an opening parenthesis. It is marked Noun so the correction
    // lambda can read it.
    NodePattern head = definitelySg.noLemma("dozen|hundred|thousand|million|billion|(ga)?zillion")  // morphan recognizes 
      // them
      // as plural: "many billions of people", also, they can be freely combined with numbers
      .andNot(CommonPatterns.capitalized.directlyBefore(NodePattern.N.form("of")) .withNeighbor(2, CommonPatterns.capitalized))
      .noForm("present")
      .noPotentialPos("VBN")
      // ignore a weakly supported edge case where plurals are parsed as nouns followed by missed verb or participle: "modifications account for"
      .andNot(NodePattern.N.inLocalTree().directlyBefore(NodePattern.N.potentialPos("NNS")))
      // likely missed comma
      .andNot(NodePattern.N.inLocalTree().withDependent("case", NodePattern.N.form("to")).withHead("obl", NodePattern.N.form("seemed|appeared")))
      .andNot(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("root|ccomp|xcomp")).potentialPos("VB"))
      .andOr(
        NodePattern.N.noHeadRelation("compound"),
        NodePattern.N.withPhraseStart(CommonPatterns.openingParen)  // a three-week old (waiting time)
      )
      .andNot(misparsedCompoundConjStart)
      .andNot(misparsedCompoundConjEnd)
      .noForm(
        "(da|[QRYZEPTGMkhdcm\u03bcnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|\u03a9|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy]")
      .markAs("Noun");

    // The quantifier from manyFewSeveral must precede its head and modify it either directly or
    // through a comparative such as "more". "many a", "many to many", "a few" before a possible
    // verb, hyphenated forms and comma-separated adjective lists are rejected.
    return EnglishTreePatterns.manyFewSeveral.beforeHead().andOr(
      NodePattern.N.withHead("amod", head),
      NodePattern.N.withHead("advmod", NodePattern.N.pos("JJR").withHead("amod", head)) // consider actually pluralizable deg.lemma("more fire")
    ).andNot(NodePattern.N.inFormSequence(0, "many", "a|an|as"))  // you cannot fit a few minutes into the micro-MRT!
     .andNot(NodePattern.N.inFormSequence(0, "many", "to", "many")) // seems to be the best evidence that these words are adjectives in this case
     .andNot(EnglishTreePatterns.aFew.withHead("amod", NodePattern.N.withHeadRelation("advcl").potentialPos("VB[PD]?")))
     .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE)) // 40-word syllabus, (non-compound) adjective
     .andNot(NodePattern.N.directlyBefore(WordSeparation.adjectiveWithNumber))
     .andNot(NodePattern.N.inLocalTree().withHead("amod", NodePattern.N.withHeadRelation("obl").directlyBefore(CommonPatterns.comma))) // African, Asian, and Latin regions

     .and((det, match) -> {
       Node noun = match.getMarkedNode("Noun");
       // The quantifier is changed only for nouns that may be uncountable and are not in
       // noSuggestUncountable. The noun is pluralized only when it is not definitely uncountable
       // and the quantifier is not followed by "more".
       boolean fixDet = Semantics.possiblyUncountableLemma.andNot(Semantics.definitelyCountable).andNot(noSuggestUncountable).matches(noun);
       boolean fixNumber = !Semantics.definitelyUncountableNoun.matches(noun) && !det.neighbor(1).hasForm("more");
       if (fixDet) {
         // Singular agreement correctors for the noun's surroundings. Each is later joined with
         // the quantifier replacement, so every suggestion changes both.
         Pair<List<NodeCorrector>, List<Node>> toSg = new AgreementSet(noun, Number.singular).changeNumber(Set.of(det));
         // "many" → "much", "few" → "little", any other quantifier → "some"; for example "many
         // advice" → "much advice".
         NodeCorrector muchSome = NodeCorrector.replace(det, det.hasForm("many") ? "much" : det.hasForm("few") ? "little" : "some");
         match = match.withCorrectors(joinCorrectors(muchSome, toSg.getLeft())).withReportedNode(det);
         // A bare "many" not followed by "more" also gets "a lot of" as an alternative ("a lot of
         // advice").
         if (det.hasForm("many") && det.allDependents().isEmpty() && !det.neighbor(1).hasForm("more")) {
           match = match.withCorrectors(joinCorrectors(NodeCorrector.replace(det, "a lot of"), toSg.getLeft()));
         }
         // For "a few" the two-token span starting at the article becomes "some", and the article
         // is reported as the error start.
         if (EnglishTreePatterns.aFew.matches(det)) {
           match = match.withCorrectors(joinCorrectors(
             NodeCorrector.replaceNodes(det.neighbor(-1), det, "some"),
             toSg.getLeft()
           ));
           match = match.withReportedNode(det.neighbor(-1));
         }
       }
       // A countable reading gets the plural fix and a plural-noun message. Otherwise only a
       // message that the quantifier does not suit uncountable nouns is set, and it overrides the
       // one above.
       if (fixNumber) {
         match = toPlural(noun, match).withReportedNode(noun).withMessage("Use plural nouns after " + det.quotedPresentableText());
       } else {
         match = match.withMessage(det.quotedPresentableText() + " is not used with uncountable nouns like " + noun.quotedPresentableText());
       }
       return match;
     });
  }

  private static NodePattern xOfSg() {
    // Lets through percent complements whose animacy is unknown or inanimate. The first branch
    // excludes them, so "percent of the water" is not pluralized.
    NodePattern percentOfInanimate = NodePattern.N.withHead(Number.anyPercent)
      .and(n -> {
        Semantics.Animacy animacy = Semantics.animacy(n);
        return animacy == null || animacy == Semantics.Animacy.inanimate;
      });
    // Singular nouns after "of" whose head needs a plural complement: plural-requiring groups or
    // "none", each/every/either/neither/several/few, "both" when not coordinated, number words
    // (unless the noun may be uncountable), or "one" without "the" and without an uncountable,
    // group or "same" complement. The remaining exclusions cover idioms, "a lot of" misparses, the
    // "pair" conjunction and nouns that have no plural form.
    return
      definitelySg.withDependent("case", NodePattern.N.form("of"))
        .andNot(NodePattern.N.potentialPos("CD"))  // "an eight of results" is a latex table issue
        .andNot(CommonPatterns.capitalized).andNot(
        NodePattern.N.potentialPos("JJ.*|VBN").withDependent("det", NodePattern.N.form("the")) // if the noun has "the", it's likely an adjective
          .andNot(Semantics.unlikelyToBeAdj) // _them_ open doors
      )
        .markAs("Sg")
        .and(NodePattern.or(
          definitelyPluralizableGroupMember.withHead("nmod", NodePattern.or(pluralRequiringGroup, NodePattern.N.form("none"))).andNot(amountNoun)
                                           .andNot(percentOfInanimate),
          // a percent of the tourists should probably be singular
          NodePattern.N.withHead("nmod", NodePattern.or(
            NodePattern.N.form("each|every|either|neither|several|few"),
            NodePattern.N.form("both").noDependents("conj").andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("conj"))),
            NodePattern.N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion").andNot(NodePattern.markedNodeMatches("Sg", QuantifierNounCompatibility.possiblyUncountable)),
            // morphan says they're plural, and we rely on that (they can be freely combined with numbers)
            NodePattern.N.form("one").noDependents("det", NodePattern.N.form("the"))
              .noDependents("nmod", NodePattern.or(
                possiblyUncountable.noDependents("det", NodePattern.N.noForm("an?")), // "one of the meat" is perfectly fine
                Semantics.anyGroup,
                NodePattern.N.withDependent("amod", NodePattern.N.lemma("same"))
              ))
          ))
        ))
        .noForm("mine|upside")
        .andNot(NodePattern.N.inFormSequence(0, "stop", "and", "go"))
        .andNot(NodePattern.N.inFormSequence(0, "back", "and", "forth"))
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("VBN").andNot(NodePattern.ROOT)))
        .andNot(NodePattern.N.withHead(NodePattern.N.lemma("lot").withHead("obj", NodePattern.N.lemma("remind"))))
        .andNot(NodePattern.N.withHead(NodePattern.N.form("pair"))
                  .andOr(NodePattern.N.withDependent("conj"), NodePattern.N.withHead(NodePattern.N.withDependent("conj")))
        )
        .andNot(NodePattern.N.withDependent("compound").potentialPos("VB.*")
                  .withHead(NodePattern.N.withHead("nsubj", NodePattern.N.noPos("VB.*").noDependents("cop")))
                  .trace("misparsed A lot of Noun Verb"))
        .andNot(NodePattern.N.withHead(
          // the most difficult situation a human can ever undergo reminds me a lot of my trials
          NodePattern.N.withHeadRelation("obl:npmod")
        ).trace("separate advmod 'a lot' in 'X reminds me a lot of Y'"))
        .andNot(misparsedCompoundConjStart)
        .noDependents("det", NodePattern.N.form("any|each|every")) // most cases covered by eachPlural
        .and(hasPlural)
        .and((node, match) -> {
          // The nmod head was required earlier in the chain, so it is expected to exist;
          // requireNonNull throws otherwise.
          Node head = Objects.requireNonNull(node.head());
          // When the head matches Number.perCent, "per " is prepended, so the message names the
          // full quantifier phrase before "of".
          String quantifier = (Number.perCent.matches(head) ? "per " : "") + head.presentableText();
          return toPlural(node, match).withMessage("Use plural nouns after '" + quantifier + " of'");
        });
  }

  // "both" before a singular noun with no conj and no "and" between "both" and the phrase end.
  // "both car" is flagged, while "both car and bike" is excluded by the "and" check.
  private static NodePattern bothSg() {
    return definitelySg.withDependent("det", NodePattern.N.form("both").markAs("Both"))
        .noDependents("conj")  // both fugitives and police agents
        .withPhraseEnd(NodePattern.N.noMatchUntil("Both", NodePattern.N.form("and")))
        .and((node, match) -> toPlural(node, match).withMessage("Use plural nouns after 'both'"));
  }

  private static NodePattern enoughSg() {
    // A countable singular noun with "enough" as its amod is flagged, unless an adjective directly
    // precedes "enough" ("large enough number").
    return definitelySg.andNot(possiblyUncountable).andNot(amountNoun).withDependent("amod",
      NodePattern.N.form("enough").andNot(NodePattern.N.directlyAfter(NodePattern.N.potentialPos("JJ")))  // large enough number
    ).and((node, match) -> {
      // Unless the node matches the subject-verb error pattern, up to two similar nouns that may
      // be uncountable (excluding "mono") are offered as replacements alongside the plural.
      if (!SubjectVerbAgreement.errorPattern.matches(node)) {
        List<String> similar = node.similarWordsOfPos("NN").without("mono").filter(Semantics.isPossiblyUncountableNoun).limit(2).toList();
        match = match.withCorrector(NodeCorrector.replace(node, similar));
      }
      return toPlural(node, match).withMessage("Use plural or uncountable nouns after 'enough'");
    });
  }

  private static NodePattern toSingularUncountableOr(NodePattern... toCountableQualifier) {
    // Two optional additions, and neither is required for the match. When the noun is not
    // definitely uncountable, the given countable fixes apply, ORed when there are several. When
    // it may be uncountable and is not excluded, an inflection to singular NN is offered. At least
    // one qualifier is expected, since index 0 is read directly.
    return NodePattern.N.andOptionally(
      NodePattern.not(Semantics.definitelyUncountableNoun)
        .and(toCountableQualifier.length > 1 ? NodePattern.or(toCountableQualifier) : toCountableQualifier[0])
    ).andOptionally(
      possiblyUncountable.andNot(noSuggestUncountable).andNot(Semantics.uncountableOnlyWhenPlural).andNot(EnglishTreePatterns.typeSynonyms)
        .correct(NodeCorrector.inflect("NN"))
    );
  }


  private static NodePattern noThis() {
    // "no this/these" before a head noun is flagged and replaced by "no such". Optional extras:
    // "none of" for an NNS noun, "not" when the noun is a copular predicate without a "there"
    // subject, a rewrite of "there's no this X" into "this X does not exist" (and the "these"
    // variant), and a comma after a sentence-initial "no".
    return NodePattern.N.form("no").includeIntoReport().directlyBefore(
        NodePattern.N.form("this|these")
          .includeIntoReport() // both as a marker of a particular "no this" error, and as a report message
          .directlyBeforeHead()
          .withHead("det",
            NodePattern.not(SubjectVerbAgreement.errorPattern).markAs("Noun")
          )
          .message("'$_' doesn\u2019t seem to fit after 'no'")
          .correct(NodeCorrector.replace("such"))
      )
      .andOptionally(NodePattern.markedNodeMatches("Noun", NodePattern.N.pos("NNS")).correct(
             NodeCorrector.replace("none of")
           )
      )
      .andOptionally(NodePattern.markedNodeMatches("Noun", NodePattern.N.withDependent("cop").noDependents("nsubj|expl", NodePattern.N.form("there"))).correct(NodeCorrector.replace("not")))
      .andOptionally(
         NodePattern.N.withNeighbor(-2, NodePattern.N.form("there").markAs("Start")).andOr(
           NodePattern.N.inFormSequence(2, "there", "['\u2019`\u2018i]s", "no", "this").correct(
             NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.phraseEnd(NodePointer.marked("Noun")), m ->
               List.of("this " + m.getMarkedNode("Noun").form() + " does not exist"))
           ),
           NodePattern.N.inFormSequence(2, "there", "are", "no", "these").correct(
             NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.phraseEnd(NodePointer.marked("Noun")), m ->
               List.of("these " + m.getMarkedNode("Noun").form() + " do not exist"))
           )
        )
      )
      .andOptionally(
        CommonPatterns.firstWord.correct(NodeCorrector.insertAfter(","))
      );
  }

  private static List<NodeCorrector> joinCorrectors(NodeCorrector first, List<NodeCorrector> second) {
    // Each corrector in the second list is joined after the first, giving one alternative per
    // element. If the list is empty, the first corrector stands alone. For example replace("much")
    // with [A, B] gives [much+A, much+B].
    return second.isEmpty() ? List.of(first) : StreamEx.of(second).map(first::join).toList();
  }

  private static NodePattern eachPlural() {
    // Excludes a plural noun whose possessor-attached case dependent follows its head, where the
    // quantifier hangs on the wrong noun. The local plural also drops nouns with numerals,
    // copulas, auxiliaries, POS-less compounds, a "case" between determiner and noun, or
    // "few/several".
    NodePattern possessiveWithMisattachedQuantifier = NodePattern.N.withHead("nmod:poss", NodePattern.N.pos("NN"))
      .withDependent("case", NodePattern.N.afterHead());
    // A multiparsed compound may be parsed as plural
    NodePattern plural = QuantifierNounCompatibility.plural
      .noDependents("nummod|cop|aux|aux:pass") // tens of each
      .noDependents("compound", NodePattern.N.noPos()) // aliens in each other's bodies
      .noDependents("case", NodePattern.N.after("Det").beforeHead()) // each of the candidates should have a right
      .noDependents("amod", NodePattern.N.form("few|several"));
    // Singular-requiring determiners from AgreementSet, marked Det, before a plural noun,
    // excluding "each other(s)" and hyphen-joined forms. The final OR adds a replacement for the
    // determiner: "neither" → "none of the", "another" → "other", anything else → "all".
    return AgreementSet.sgRequiringDet.markAs("Det")
      .includeIntoReport()
      .andNot(NodePattern.N.inFormSequence(0, "each", "others?"))
      .andNot(NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_NODE.noSpaceAfter())) // each-cluedo
      .withHead(
        "det|cc:preconj",
        plural.andNot(possessiveWithMisattachedQuantifier)
      )
      .and((node, match) -> {
        // "either" pairs with "or" and "neither" with "nor". If that pair appears later in the
        // sentence, the match is dropped because both conjuncts may need the same number.
        String pair = node.hasForm("either") ? "or" : (node.hasForm("neither") ? "nor" : null);
        if (pair != null && node.forward().anyMatch(n -> n.hasForm(pair))) {
          return null; // both need the same number
        }
        Node head = Objects.requireNonNull(node.head());
        // With exactly one conjunct joined by "and" after "either/neither", that "and" is offered
        // as "or"/"nor".
        List<Node> conj = head.findDependents("conj");
        if (pair != null && conj.size() == 1) {
          Node cc = conj.get(0).findSingleDependent("cc");
          if (cc != null && cc.hasForm("and")) {
            match = match.withCorrector(NodeCorrector.replace(cc, pair)).withReportedNode(cc);
          }
        }
        // The noun is made singular only when its own head is not a plural-requiring group noun
        // and it has no conjuncts.
        if (!pluralRequiringGroup.matches(head.head()) && !head.hasDependent("conj")) {
          match = new AgreementSet(head, Number.singular).changeNumber(match);
        }
        return match.withReportedNode(head)
          .withMessage("Use singular nouns after '" + node.form() + "'")
          ;
      })
      .and(NodePattern.or(
        NodePattern.N.form("neither").correct(NodeCorrector.replace("none of the")),
        NodePattern.N.form("another").correct(NodeCorrector.replace("other")),
        NodePattern.N.correct(NodeCorrector.replace("all"))
      ));
  }

  private static NodePattern numBillions() {
    // Plural number words ("hundreds", "millions"…) after a preceding numeral, or carrying a
    // number compound, are made singular.
    return NodePattern.N.form("dozens|hundreds|thousands|[bmz]illions")
      .markAs("Noun")
      .and(NodePattern.or(
        NodePattern.N.withDependent("nummod", NodePattern.N.before("Noun")), // five hundreds of people
        NodePattern.N.withHead("compound", NodePattern.N.withDependent("nummod", NodePattern.N.before("Noun"))), // thirty three hundreds of years
        NodePattern.N.withDependent("compound", EnglishTreePatterns.number)
      )).and((node, match) -> {
        Node next = node.nextNode();
        // The last character is dropped: "hundreds" (8 chars) → "hundred". If "of" follows, the
        // replacement covers it too, so "five hundreds of people" → "five hundred people".
        String singular = node.form().substring(0, node.form().length() - 1);
        Node end = next != null && next.hasForm("of") ? next : node;
        return match.withCorrector(NodeCorrector.replaceNodes(node, end, singular))
          .withMessage("Use singular '" + singular + "' after numbers");
      });
  }

  private static NodePattern oneThisThese() {
    // Matches a word right after "as" inside "such X as …", for example "such cases as these",
    // which the determiner checks skip.
    final NodePattern suchAsX = NodePattern.N.directlyAfter(NodePattern.N.form("as")).withHead(
      NodePattern.N.withHead("nmod", NodePattern.N.withDependent("amod", NodePattern.N.form("such")))
    );
    // First branch: "this/that" with a plural noun. When the noun has a VBP copula, toPlural is
    // applied to the determiner itself; otherwise fixAgreement offers both numbers. Second branch:
    // "one/1" with a plural noun, which gets singular fixes, optional "some" or " of" insertion,
    // and deletion of the numeral except in comparisons. Third branch: "these/those" with a
    // singular noun, which gets plural-first fixes. The trailing exclusion skips determiners whose
    // head is a possessor, compound or oblique placed before its own head.
    return NodePattern.or(
      NodePattern.N.form("this|that").withHead("det|nummod", NodePattern.or(
        plural,
        NodePattern.N.form("sports|physics|maths|arts|mechanics")
      ).andNot(NodePattern.ROOT.potentialPos("VBZ")
      ).andNot(
        NodePattern.N.inLocalTree().andOr(NodePattern.N.potentialPos("V.*"), NodePattern.N.withDependent("compound"))
        // many-hyphen words: Papua New Guinea magazine of the South Pacific, natural PA system
      ).noDependents("cc",
        NodePattern.not(CommonPatterns.firstChildPhrase))  // caraway and flaxseed oil. That small difference
      .noHeadRelation("nmod:tmod") // "thus explain why on ..."
      ).andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.quotations)) //Problem with 'all these' and 'like these', e.g. '"Like these"'.
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("so"))) // so that your side dish doesn't overpower it
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("many|much")))
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("det")))
      .andNot(suchAsX)
      .andNot(
        NodePattern.N.form("that").andOr(
          // "same genes that differ between ..." the conjunction is more likely than actual error
          NodePattern.N.withHead("det", NodePattern.N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?", CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("ccomp")))),
          // "pairs that provide correct..." NN that VB (plural) is a mis-parse of 'NN's that VBN', e.g. "combinations ... checked with gold".
          NodePattern.N.inLocalTree().withHead("det", NodePattern.N.withHeadRelation("obj").withNextSibling( NodePattern.N.withHeadRelation("ccomp")))
        )
      ).andOr(
        NodePattern.N.withHead("det", NodePattern.N.withDependent("cop", NodePattern.N.pos("VBP"))).message("Don\u2019t use '$_' with plural nouns").and(QuantifierNounCompatibility::toPlural),
        NodePattern.custom((node, match) -> fixAgreement(node, match, Number.singular))
      ),
      // better not use morphan for "zero" as it may tag it as plural
      NodePattern.N.form("one|0*1").beforeHead().markAs("One").withHead("nummod", plural
            .noDependents("compound") // hundred of these all-in-one printers
            .noDependents("nummod", NodePattern.N.after("One")) // thirty two to one ratio
            .noDependents("amod", NodePattern.N.withDependent("conj")) // one trillion error minus handful of successes
            .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.anyPunct))  // one, two
            .noLemma("one")
          )
          .noDependents("nmod|conj|compound|fixed")  // one of the neighbors, one-third off
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cc"))) // exactly one towns, four and three
          .andNot(NodePattern.N.inFormSequence(2, "all", "in", "one")) // all in one printers
          .andNot(NodePattern.N.inFormSequence(0, "1", "bits|\\+")) // 1 bit, 1+ pounds
          .andNot(inBraces) // LED codes, 1xxx = temperature
          .andNot(NodePattern.N.form("one").withHead(NodePattern.N.withHead("nsubj", NodePattern.N.withHeadRelation("conj"))))  // But forty one participated
          .and((one, match) -> fixAgreement(one, match, Number.singular))
          .andOptionally(
            NodePattern.N.withHead(NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")).correct(NodeCorrector.replace("some")))
          .andOptionally(NodePattern.N.form("one").withHead(
            NodePattern.N.withDependent("det|nmod:poss")).correct(NodeCorrector.insertAfter(" of"))
          )
          .andOr(
            // mathematical equalities and inequalities are exceptions!
            CommonPatterns.afterSkipping(NodePattern.N.form("="), NodePattern.N.form("[<>]")),
            NodePattern.N.correct(NodeCorrector.replace("")) // "it has an one."
          ),
      NodePattern.N.form("these|those").withHead("det", definitelySg
        .noPos("CD|VBG") // they're similar to 'each', e.g. these 3 points or these constructing or these importing
        .noForm("manis")
        .andNot(NodePattern.N.potentialPos("VBP").andOr( // these indicate, these are a limited number
          NodePattern.N.withHeadRelation("ccomp"), // I hope these don't happen by illegal settings here.
          NodePattern.N.withHead("obj", NodePattern.N.lemma("hope|make")) // I make these indexed by step...
        ))
        .noDependents("amod") // these innovative reports. these smaller fighters
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("and")).withDependent("conj")) // these and others
        .noDependents("compound", NodePattern.N.pos("JJ"))
        .andNot(EnglishTreePatterns.objOnNonVerb) // I took the precaution of keeping a few spare battery
        .andNot(SubjectVerbAgreement.hasClauseCompoundAmbiguity) // these decompensated words have
        .andNot(NodePattern.N.inLocalTree().potentialPos("VBG").withDependent("nummod", NodePattern.N.afterHead())) // throwing these ten times
      ).andNot(suchAsX).and((node, match) -> fixAgreement(node, match, Number.plural))
    ).andNot(NodePattern.N.withHead(NodePattern.N.withHeadRelation("nmod:poss|compound|obl:.*").beforeHead())); // John's/boat's that or John = that
  }

  private static NodeMatch fixAgreement(Node spec, NodeMatch match, Number primary) {
    // The spec's head is the noun whose number disagrees.
    Node noun = spec.head();
    Number secondary = primary == Number.singular ? Number.plural : Number.singular;
    // Both spec and noun are reported. The primary-number correctors come first and the opposite
    // number second, so "this books" offers "this book" ahead of "these books".
    return match
      .withReportedNodes(spec, noun)
      .withMessage("Use " + primary + " nouns after '" + spec.form() + "'")
      .withCorrectors(new AgreementSet(noun, primary).changeNumber().getLeft())
      .withCorrectors(new AgreementSet(noun, secondary).changeNumber().getLeft());
  }

  private static NodePattern otherSingular() {
    // "or other" coordinated with a noun that is not under a noun root, or a noun root with an
    // "or"/"/" possessor conjunct. Such uses are not flagged.
    NodePattern orOther = NodePattern.N.directlyAfter(NodePattern.N.form("or"))
      .withHead("amod", NodePattern.N.withHead(
        "conj", NodePattern.N.pos("NN.*")
        .andOr(
          NodePattern.not(CommonPatterns.skipUp("nmod", NodePattern.ROOT.pos("NN.*"))),
          NodePattern.ROOT.withDependent("nmod:poss", NodePattern.N.withDependent("conj", NodePattern.N.withPhraseStart(NodePattern.N.form("or|/"))))
        )
      ));
    NodePattern uncountable = possiblyUncountable.andNot(noSuggestUncountable);
    // "other" modifying a countable singular noun (or "reason") that has no determiner, possessor
    // or numeral. Directly after "someone/anything…" it becomes "else". Before the noun, "another"
    // and "the other" variants are offered, or the noun is pluralized.
    return definitelySg.andOr(NodePattern.not(uncountable), NodePattern.N.form("reason")).includeIntoReport()
      .noDependents("det|nmod:poss|nummod")
      .noDependents("compound", plural)
      .andNot(misparsedCompoundConjStart)
      .markAs("Head")
      .withDependent("amod",
        NodePattern.N.form("other").includeIntoReport()
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("than|-")))
          .andNot(orOther)
          .noMatchUntil("Head", CommonPatterns.parenthesis)
          .andOr(
            NodePattern.N.directlyAfterHead().withHead(EnglishTreePatterns.someAnyEveryNoX.message("Did you mean '$_ else'?")).correct(NodeCorrector.replace("else")),
            NodePattern.N.beforeHead().and((node, match) -> {
              Node head = Objects.requireNonNull(node.head());
              // Singular agreement around the head is joined to each article variant, so "another"
              // and each forced-"the" corrector carry the same surrounding changes.
              List<NodeCorrector> toSgAround = new AgreementSet(head, Number.singular).changeNumber().getLeft();
              List<NodeCorrector> correctors = new ArrayList<>(joinCorrectors(NodeCorrector.replace(node, "another"), toSgAround));
              NodeMatch withThe = Articles.forceThe().match(head);
              if (withThe != null) {
                for (NodeCorrector corrector : withThe.correctors()) {
                  correctors.addAll(joinCorrectors(corrector, toSgAround));
                }
              }
              return match.withCorrectors(correctors);
            })
              // change "(NN) is other" to "(NN) and other NNs". BEWARE of "since" in "this is other since it is unique"
              .withHead(NodePattern.or(
                  CommonPatterns.skipUp("nsubj", NodePattern.N.withDependent("cop", NodePattern.N.pos("VBZ"))),
                  NodePattern.custom(QuantifierNounCompatibility::toPlural)
                )
              ).message("Use 'another' with singular nouns")
          )
      )
      .andNot(NodePattern.N.withHead("conj", NodePattern.N.withHead("compound", NodePattern.or(plural, uncountable))));
  }

  private static NodePattern numSingular() {
    // numberCompoundAmbiguity catches a noun with an NN compound directly before it, which may
    // also need pluralizing. missingHyphenBefore catches a number word with a CD compound right
    // before it. pluralizationUnlikely catches "population" with a number word.
    NodePattern numberCompoundAmbiguity = NodePattern.N.withDependent("compound", NodePattern.N.pos("NN").directlyBeforeHead());
    NodePattern missingHyphenBefore =  NodePattern.N.form("dozen|hundred|thousand|million|billion|(ga)?zillion").withDependent("compound", NodePattern.N.directlyBeforeHead().pos("CD"));
    NodePattern pluralizationUnlikely = NodePattern.N.form("population").withDependent("nummod", NodePattern.N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion"));
    // Singular noun with a plural-implying numeral marked Num. Units, currencies, months, number
    // words, percents, fixed phrases and several misparse shapes are excluded, and the noun must
    // have a plural. The "N year" case is handled by a typo replacement; every other case goes to
    // the lambda.
    return definitelySg.withDependent("nummod", pluralNummod.markAs("Num"))
        .andNot(Semantics.possiblyCountableCollective) // ignore "a dozen eggs" as it can be considered either collective, or a numeral
        .andNot(CommonPatterns.capitalizedMiddle) // flee due to intolerance to five AI speakers
      .andNot(NodePattern.N.directlyBefore(NodePattern.or(CommonPatterns.noSpaceHyphen,
                                                         CommonPatterns.dot.noSpaceBefore().noSpaceAfter().directlyBefore(CommonPatterns.letterWord)))) // 72-hour business, 100.4% of staff
      .noForm(
           "bit|pax|max|sigma|score|free|vol|support|rate|baht|dollar|euro|pound|ruble|jan|feb|mar|apr|may|jun|jul|aug|sept|oct|nov|dec" +
           "|(da|[QRYZEPTGMkhdcm\u03bcnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|\u03a9|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy]"  // allow bad speed
      )
      .noLemma("two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen" +
               "|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety" +
               "|dozen|hundred|thousand|million|billion|(ga)?zillion")
      .andNot(Number.anyPercent)
      .andNot(NodePattern.N.inFormSequence(0, "year", "old"))
      .andNot(NodePattern.N.inFormSequence(1, "zero", "hour"))
      .andNot(NodePattern.N.inFormSequence(2, "force", "\\d\\d?", "gale"))
      .andNot(NodePattern.N.form("intake|exhaust").noHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"))
      .andNot(NodePattern.N.beforeHead().withHead("obl:.*", NodePattern.not(NodePattern.N.form("ago"))))
      .andNot(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("compound|appos|nmod:poss|ccomp|parataxis")))
      .noDependents("det", NodePattern.N.form("an?"))
      .noDependents("nummod", NodePattern.N.afterHead())
      .noDependents("det", NodePattern.N.after("Num"))
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.inFormSequence(0, "this|that", "is|was"))
      // an economical-CD movie. 45-nm CPU
      .noDependents("compound",
        NodePattern.or(
          NodePattern.N.pos("NN[PS]"), // US-CPU, US Army, 20-percent fat
          NodePattern.N.form("(da|[QRYZEPTGMkhdcm\u03bcnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|\u03a9|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy]"),
          NodePattern.N.before("Num"),
          NodePattern.N.pos("NN").directlyAfter(EnglishTreePatterns.compound)
        )
      )
      .andNot(NodePattern.N.inFormSequence(0, "walk", "in"))
      .andNot(NodePattern.N.form("version|release|edition|update|publication|plan").noDependents(zero)) // a zero plan
      .andNot(SubjectVerbAgreement.hasClauseCompoundAmbiguity)
      .and(hasPlural)
      .andNot(NodePattern.N.potentialPos("VBP?").withHead("conj", NodePattern.N.pos("VB.*")))
      .andOr(
        NodePattern.N.inFormSequence(1, "\\d{1,3}", "year").and(EnglishTreePatterns.typoReplacement("years old"))
        , NodePattern.custom((noun, match) -> {
          Node numeral = match.getMarkedNode("Num");
          String num = numeral.form();
          // moving "a 30 people audience" would create more false positives... probably?
          if (noun == numeral.nextNode() && noun.hasHeadRelation("obj|obl|nmod|root") && num.matches("\\d+")) {
            // "read 3 chapter" can become "read chapter 3" by moving the number, or "read 3rd
            // chapter" by adding a suffix. The two are separate correctors.
            NodeCorrector moveAfter =
              NodeCorrector.removeNode(numeral).join(
              NodeCorrector.insertAfter(noun, " " + num));
            // 11, 12 and 13 take "th" like other teens
            NodeCorrector addTh = NodeCorrector.insertAfter(numeral, num.matches(".*1[123]") ? "th" : num.endsWith("1") ? "st" : num.endsWith("2") ? "nd" : (num.endsWith("3") ? "rd" : "th"));
            match = match.withCorrector(moveAfter).withCorrector(addTh).withReportedNode(numeral);
          }
          if (!pluralizationUnlikely.matches(noun))
            match = toPlural(noun, match);

          // When the numeral is a number word after a CD, joining the two with a hyphen is offered
          // while the noun is kept singular, for example "20 thousand" → "20-thousand".
          if (missingHyphenBefore.matches(numeral)) {
            List<NodeCorrector> toSgAround =
              new AgreementSet(noun, Number.singular).changeNumber(Set.of(noun)).getLeft();
            match = match.withCorrectors(joinCorrectors(CommonPatterns.hyphenateNeighbors(numeral.neighbor(-1), numeral), toSgAround));
          }
          if (numberCompoundAmbiguity.matches(noun)) {
            match = toPlural(noun.neighbor(-1), match);
          }
          return match.withMessage("Use plural nouns after '" + num + "'");
        })
      );
  }

  private static NodeMatch toPlural(Node node, NodeMatch match) {
    // The reference comparison detects that AgreementSet made no change. In that case, and only if
    // the node is not a singular-only nominal, a direct NN→NNS inflection corrector is added
    // instead.
    NodeMatch changed = new AgreementSet(node, Number.plural).changeNumber(match);
    return changed == match && !AgreementSet.onlySgNominal.matches(node) ? match.withCorrector(NodeCorrector.inflect(node, "NN", "NNS")) : changed;
  }


  private static NodePattern wrongQuantifier(String nounKind, String replacement) {
    // The message is set on the quantifier's head, so the '$_' placeholder refers to the noun,
    // while the replacement corrects the quantifier. For example ("uncountable", "less") gives
    // "Use 'less' with uncountable nouns like '$_'".
    return NodePattern.N.withHead(NodePattern.N.message("Use '" + replacement + "' with " + nounKind + " nouns like '$_'"))
      .correct(NodeCorrector.replace(replacement));
  }
}
