/*
 * Defines the grammar rules that flag misused English adjectives, built as composed
 * dependency-tree patterns over tagged sentence nodes. adjectivePosition joins two checks with or:
 * one for predicative-only adjectives placed before a noun, and one for attributive-only
 * adjectives placed after a linking verb. unexpectedAdjectiveRule catches an adjective standing
 * where a noun belongs, such as "a serious of lectures". Each matching pattern attaches a
 * corrector, and its message fills "$_" with the matched word.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.highlightWithTrailingSpace;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.en.Semantics.abstractHuman;
import static ai.grazie.rules.en.Semantics.adjectivesPossiblyDenotingGroups;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

class Adjectives {
  /**
   * Shared between the unexpectedAdj pattern and the example text in unexpectedAdjectiveRule, so
   * both show the same message.
   */
  static final String UNEXPECTED_ADJ_MSG = "An adjective seems to be used instead of a noun";

  /**
   * Tagged JJ or VBN but with no potential noun, gerund or determiner reading, so words that could
   * also be nouns are not treated as adjectives.
   */
  static final NodePattern surelyAdj = N.pos("JJ|VBN").noPotentialPos("NN.*|VBG|DT");
  /**
   * Requires an "a" or "an" article before the adjective, marked "An" and highlighted with its
   * trailing space. It excludes coordinated adjectives, capitalized words mid-sentence and
   * adjectives directly before quotation marks.
   */
  static final NodePattern anAdjectivePattern = surelyAdj
    .withDependent("det", N.form("an?").markAs("An").beforeHead().and(highlightWithTrailingSpace()))
    .noDependents("conj")
    .andNot(capitalizedMiddle)
    .andNot(N.directlyBefore(EnglishTreePatterns.quotations));

  /**
   * Lemmas that work as nouns in technical or everyday text but may lack a noun tag; unexpectedAdj
   * excludes them twice, in anAdjective and again on the combined pattern.
   */
  static final NodePattern adjsMissingNounPosTag =
    N.lemma(
      "pomodoro|boolean|parenthetical|antivirus|implicit|mock|runnable|disposable|callable|serializable|frontline");

  static PatternRule adjectivePosition() {
    return new PatternRule("Grammar.ADJECTIVE_POSITION",
      "Adjective position issues",
      "Most adjectives can be used both before the noun and after a linking verb, but there are some that are only used in one position or the other.",
      "https://langeek.co/en/grammar/course/695/attributive-and-predicative-adjectives",
      NodePattern.or(predicativeOnlyAdj(), attributiveOnlyAdj()),
      new Example("She is a very <b>well</b> singer.",
                  "The adjective 'well' cannot modify a noun",
                  "She is a very <b>good</b> singer."),
      new Example("That sailor was <b>drunken</b>.",
                  "The adjective 'drunken' cannot be used without a noun"));
  }

  static PatternRule unexpectedAdjectiveRule() {
    return new PatternRule("Grammar.UNEXPECTED_ADJECTIVE",
                           "Unexpected adjective",
                           "Report adjectives used instead of nouns.",
                           null,
                           unexpectedAdj(),
                           new Example("She gave <b>a serious</b> of lectures at the University.",
                                       UNEXPECTED_ADJ_MSG,
                                       "She gave <b>a series</b> of lectures at the University."));
  }

  private static NodePattern predicativeOnlyAdj() {
    // Matches a word from the predicative-only map that comes before its head noun, either as amod
    // or as "well" in a compound. The head must have no amod or compound dependent after the
    // adjective, and no clausal dependent before the noun, so "the asleep child" is flagged.
    return N.form(UnexpectedVerb.predicativeOnlyAdjectives.keySet()).beforeHead().markAs("Adj")
      .andOr(N.withHead("amod", N.pos("NNS?").markAs("HeadNoun")), N.form("well").withHead("compound", N.pos("NNS?").markAs("HeadNoun")))
      .withHead(N.noDependents("amod|compound", N.after("Adj")))
      .noDependents("xcomp|acl|advcl", N.before("HeadNoun"))
      .andNot(or(N.directlyBefore(CommonPatterns.HYPHEN_NODE),
                 N.directlyAfter(CommonPatterns.HYPHEN_NODE.noSpaceAfter()),
                 N.form("a.*").withDependent("compound|advmod|obl:npmod"),
                 N.form("glad").withHead("amod", N.form("tidings*|rags|news|heart|eyes*|hand|things")),
                 //"She is a very well woman".
                 N.form("well").withHead("amod|compound", or(N.lemma("woman|girl(friend)?|dudette|lady|princess|man|boy(friend)?|dude|guy|(lord|prince)(ling)?|mind|being"), abstractHuman))))
      .and((node, match) -> {
        // Keeps only the replacements from the map for this word that SemCompatibility does not
        // rate Unlikely against the marked head noun, so a person noun can drop suggestions that
        // suit only things.
        var replacements =
          UnexpectedVerb.predicativeOnlyAdjectives.get(node.lowForm()).stream()
            .filter(s -> SemCompatibility.forSubject(s, match.getMarkedNode("HeadNoun")) != SemCompatibility.Unlikely)
            .toList();
        return match.withCorrector(NodeCorrector.replace(node, replacements));
      })
      .message("The adjective '$_' cannot modify a noun");
  }

  private static NodePattern attributiveOnlyAdj() {
    // Hyphenated forms are skipped. Adjectives with nominal dependents of their own are also
    // skipped, since they likely head an elided noun phrase.
    return Semantics.attributiveOnlyAdj.and(EnglishTreePatterns.adjInPredicativePosition)
      .andNot(N.directlyAfter(CommonPatterns.HYPHEN_NODE))
      // skip adjectives that have nominal dependents of their own, unless the adjective is "only"
      .andNot(N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case").noLemma("only"))
      .message("The adjective '$_' cannot be used without a noun");
  }

  private static NodePattern unexpectedAdj() {
    var replaceAdjWithNouns = NodePattern.custom((adj, match) -> {
      // Uses the curated adjective-to-noun map first. On a miss it falls back to at most two
      // similar nouns, and that list may be empty.
      var suggestions = Articles.adjsToNouns.get(adj.lowForm());
      if (suggestions == null) {
        suggestions = adj.similarWordsOfPos("NN").limit(2).toList();
      }
      return match.withCorrector(NodeCorrector.replace(adj, suggestions));
    });

    //"the innermost life"
    NodePattern allowAdjAsNominalHead = or(
      capitalizedMiddle,
      N.form("(inner|outer|northern|southern|eastern|western)most"),
      // comparative and superlative forms: "the most", "the less"
      N.withDependent("advmod", N.form("most|more|least|less")),
      N.withDependent("compound", N.noPos()));

    // an article attached directly to an adjective: "a serious of lectures"
    NodePattern anAdjective = anAdjectivePattern.spaceBefore()
      .andOr(N.withDependent("compound", N.potentialPos("CD")), N.withDependent("amod|nummod", N.beforeHead()).noDependents("compound"))
      .noDependents("advmod")
      .andNot(adjsMissingNounPosTag);

    // a determiner or possessive before an adjective followed by "of"
    NodePattern detAdjectiveOf = surelyAdj
      .and(letterWord).markAs("Adj") // not symbols like "&"
      .withDependent("det|nmod:poss", N.beforeHead().markAs("Det").and(highlightWithTrailingSpace()))
      .andNot(allowAdjAsNominalHead) // "the innermost life"
      .and(skipConjUp(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|root")))
      // the adjective must be directly followed by an "of" modifier
      .withDependent("nmod|obl", N.afterHead().withDependent("case", N.form("of").directlyAfter("Adj").markAs("Of")));

    // an adjective with a possessive and a copula, standing where a noun is expected
    NodePattern copNmodPossAdjective = surelyAdj
      .withDependent("nmod:poss", N.beforeHead().and(highlightWithTrailingSpace()))
      .withDependent("cop", N.beforeHead())
      // "It's her own"
      .noForm("own")
      .andNot(adjectivesPossiblyDenotingGroups)
      // no dependents after the adjective
      .noDependents(N.afterHead());

    // The corrector runs on any of the three shapes; onlyWithSuggestions is applied after it, and
    // a match on the sentence's last token is excluded.
    return or(anAdjective, detAdjectiveOf, copNmodPossAdjective)
      .and(replaceAdjWithNouns)
      .onlyWithSuggestions().includeIntoReport()
      .andNot(adjsMissingNounPosTag)
      .andNot(lastToken)
      .message(UNEXPECTED_ADJ_MSG);
  }

}
