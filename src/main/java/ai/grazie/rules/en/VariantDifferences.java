/*
 * Finds words and punctuation that follow a different English variant than the one set on the
 * tree, and suggests the configured variant's form. The suffix checks (our, yze, ise, lDoubling,
 * ae, erRe, eable) all use infixMismatch: a regex whose second group is the variant-dependent
 * infix is matched against the token, and the infix is swapped for the one the variant expects.
 * byTable instead looks the word up in per-variant replacement lists. Each finding comes with
 * actions that switch the variant setting to one where the current spelling is correct. The file
 * also drops l-doubling suggestions that clash with the variant, and checks whether periods and
 * commas sit inside or outside quotation marks.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.LTRuleInfo;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.common.PhraseReplacement;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.settings.Setting;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.inCodeContext;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.FormattingIssues.movePunctAfterQuote;
import static ai.grazie.rules.common.FormattingIssues.movePunctBeforeQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.aposOrQuote;
import static ai.grazie.rules.en.WordConfusion.percentConfusedWithPercentage;
import static ai.grazie.rules.en.EnglishTreePatterns.replaceNominalPhrase;
import static ai.grazie.rules.en.PunctuationRules.punctuationName;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Static holder for the variant patterns and regexes shared by the rule builders below; it has no
 * instance state.
 */
class VariantDifferences {
  /**
   * Variants that put periods and commas before the closing quote; the next pattern lists those
   * that put them after.
   */
  static final NodePattern punctBeforeQuotesVariant = EnglishParameters.VARIANT.withValue("US|CA");
  static final NodePattern punctAfterQuotesVariant = EnglishParameters.VARIANT.withValue("GB.*|AU|NZ");

  /**
   * Group 1 is the stem ending in a single non-doubled l, group 2 is the optional second l, and
   * group 3 is the suffix; "travelled" gives "travel", "l", "ed", and "traveled" gives "travel",
   * "", "ed".
   */
  private static final Pattern lDoublingForm = Pattern.compile("(.+[^l]l)(l?)(ed|ing|ers?|ors?|est|ous)");
  /**
   * Variants that double the l; removeVariantIncompatibleSuggestions also relies on this pattern.
   */
  private static final Pattern lDoublingVariant = Pattern.compile("GB.*|AU|CA|NZ");
  static final String ourVariant = "GB.*|AU|CA";
  static final String iseVariant = "GB|AU";
  static final String erVariant = "US";
  /**
   * Requires a vowel in the part before the infix, so the stem must hold at least one syllable.
   */
  private static final String atLeastSyllable = ".*[aeiouy].*";

  /**
   * Joins all the spelling checks with or, so any one of them can report a token; each example
   * pairs a text with its corrections under one variant setting.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
        "Style.VARIANT_LEXICAL_DIFFERENCES",
        "Spelling differences between English variants (US, GB, Oxford spelling, etc.)",
        "British, American, and other variants of English have different spellings for the same words.",
        "https://www.oxfordinternationalenglish.com/differences-in-british-and-american-spelling/",
        () -> or(our(), yze(), ise(), lDoubling(), ae(), erRe(), eable(), byTable()),
        new Example("For the US: <b>colours</b>, <b>analysing</b>, <b>travelled</b>, <b>organisation</b>",
                    List.of("For the US: <b>colors</b>, <b>analyzing</b>, <b>traveled</b>, <b>organization</b>"),
                    Map.of(EnglishParameters.VARIANT, "US")),
        new Example("For the UK: <b>colors</b>, <b>analyzing</b>, <b>traveled</b>, <b>organization</b>",
                    List.of("For the UK: <b>colours</b>, <b>analysing</b>, <b>travelled</b>, <b>organisation</b>"),
                    Map.of(EnglishParameters.VARIANT, "GB")),
        new Example("For the Oxford spelling: <b>colors</b>, <b>analyzing</b>, <b>traveled</b>, <b>organisation</b>",
                    List.of("For the Oxford spelling: <b>colours</b>, <b>analysing</b>, <b>travelled</b>, <b>organization</b>"),
                    Map.of(EnglishParameters.VARIANT, "GB-oxendict"))
    ).enableInFlatTrees().coveringLTRules(
        new LTRuleInfo("OXFORD_SPELLING_Z_NOT_S", EnglishParameters.VARIANT, "GB-oxendict"),
        new LTRuleInfo("EN_US_SIMPLE_REPLACE", EnglishParameters.VARIANT, "US"),
        new LTRuleInfo("EN_GB_SIMPLE_REPLACE", EnglishParameters.VARIANT, "GB"),
        new LTRuleInfo("EN_NZ_SIMPLE_REPLACE", EnglishParameters.VARIANT, "NZ")
    );
  }

  /**
   * Builds a pattern that replaces whole words or phrases from the variant's replace_<code>.txt
   * list.
   */
  private static NodePattern byTable() {
    // {variant -> {phrase -> replacements}}
    Map<String, Map<String, List<PhraseReplacement>>> table = new HashMap<>();
    for (String code : List.of("US", "GB", "NZ", "CA", "AU")) {
      table.put(code, PhraseReplacement.parseLines(WordSet.loadLines("en/words/replace_" + code + ".txt")));
    }
    // Lowercased union of the keys from every variant's table; it only pre-filters candidates, and
    // the check against the active variant happens in the final lambda.
    Set<String> allKeys = StreamEx.of(table.values()).flatCollection(Map::keySet).map(s -> s.toLowerCase(Locale.ROOT)).toSet();

    NodePattern onlyGerund = N.onlyPos("VBG");
    NodePattern uiDialogKind = N.form("alert|confirmation|error|info|information|success|warning");
    NodePattern uiDialog = N.form("dialogs?").andOr(N.directlyAfter(uiDialogKind), N.directlyBefore(N.form("box(es)?"))).trace("UI dialog term");

    return NodePattern.or(N.pos("NNS?|JJ"), N.inFormSequence(0, "per", "cents?"), N.noPos(), onlyGerund, N.pos("VBD").form(allKeys))
        .andOr(N.form(allKeys), N.lemma(allKeys))
        .noFormCaseSensitive("Defence")
        .andNot(N.form(".+ed").pos("JJ"))
        .andNot(N.inFormSequence(0, "garbage", "collections?|collectors?"))
        .andNot(N.form("trash").and(n -> n.forward().limit(5).anyMatch(N.lemma("folder")::matches)))
        .andNot(N.form("tires?").pos("VB[PZ]?"))
        .andNot(N.lemma("practise").and(EnglishParameters.VARIANT.withValue("GB-oxendict")))
        .andNot(uiDialog)
        .andNot(N.formCaseSensitive("Gray").andOr(N.label("PERSON|MISC"), N.inFlatTree()))
        .andNot(percentConfusedWithPercentage)
        .and((node, match) -> {
          // A missing variant, or one with no table such as an unlisted code, yields no match;
          // every "GB..." id, for example "GB-oxendict", shares the GB table.
          Setting.Value varObj = EnglishParameters.VARIANT.getValueObject(node.tree());
          if (varObj == null) return null;
          Map<String, List<PhraseReplacement>> map = table.get(varObj.id().startsWith("GB") ? "GB" : varObj.id());
          if (map == null) return null;

          // Tokens tagged only as gerunds are looked up by exact form; others try form and then
          // lemma, and the first strategy that finds a phrase wins.
          List<PhraseReplacement.MatchStrategy> strategies = onlyGerund.matches(node) ? List.of(PhraseReplacement.MatchStrategy.Form) :
            List.of(PhraseReplacement.MatchStrategy.Form, PhraseReplacement.MatchStrategy.Lemma);
          for (PhraseReplacement.MatchStrategy strategy : strategies) {
            PhraseReplacement phrase = strategy.findRule(node, map);
            if (phrase != null) {
              // The message names only the first replacement, even when the phrase lists several.
              match = match.withMessage(EnglishParameters.Variant.countryAdj(varObj) + " English uses '" + phrase.replacements().getFirst() + "'");
              return replaceNominalPhrase(node, match, phrase, strategy);
            }
          }
          return null;
        });
  }

  /**
   * Example "colours": group 1 is "colo", group 2 is "u", group 3 is "rs"; for a variant outside
   * ourVariant the expected infix is "", which gives "colors".
   */
  private static final Pattern ourForm = Pattern.compile("(" + atLeastSyllable + "o)(u?)(r(?:s?|ed|ings?|hoods?|ful|less|al|(al)?isms?))");

  private static NodePattern our() {
    String pos = "VB.*|NNS?|JJ";
    String regex = ourForm.pattern();
    // Variants matching ourVariant expect "u" and all others expect nothing; "endeavour" with a
    // capital and the "tenor" forms are never reported.
    return N.pos(pos)
        .withSubstringHint("ou?r")
        .and(infixMismatch(regex, ourVariant, "u", "", pos, "American roots ending with '-or' usually have '-our' in %s English", "British roots ending with '-our' usually have '-or' in %s English"))
        .andNot(capitalized.lemma("endeavour"))
        .andNot(N.form("tenou?rs?").trace("'tenor' is standard in every variety; 'tenour' is archaic"));
  }

  private static NodePattern yze() {
    // Example "analyzing" under GB: group 1 is "analy" and group 2 is "z", so the expected "s"
    // gives "analysing"; the optional "un" prefix does not capture, so the infix stays in group 2.
    String regex = "(?:un)?(" + atLeastSyllable + "y)([zs])(e[sd]?|ing|ers?|able|abilit(y|ies))";
    String pos = "VB.*|NNS?";
    return N.pos(pos).withSubstringHint("y[sz](e|ab|ing)")
        .and(infixMismatch(regex, "GB.*|AU", "s", "z", pos, "%s English uses '-ys-' in suffixes", "%s English uses '-yz-' in suffixes"))
        .andNot(N.form(".*y[zs]es").pos("NNS"));
  }

  /**
   * iseVariant matches only "GB" or "AU" exactly, so "GB-oxendict" counts as a z-variant and gets
   * the '-iz-' expectation.
   */
  private static NodePattern ise() {
    String ending = "(e[sd]?|ing|ers?|ation(s|al(ly)?)?|able|abilit(y|ies))";
    String regex = "(?:un)?(" + atLeastSyllable + "i)([zs])" + ending;
    String pos = "VB.*|NNS?|JJ|RB";
    // A neighbouring letter word with no part-of-speech tag excludes the token.
    NodePattern possiblyFrench = NodePattern.or(
        N.directlyBefore(letterWord.noPos()),
        N.directlyAfter(letterWord.noPos())
    );
    // Capitalized tokens carrying any label, or those in flat trees with these endings, are
    // excluded, except "americanisation(s)".
    NodePattern possiblyProper = capitalized.andOr(N.label(".*"), N.inFlatTree().form(".*i[sz](ed|er|ation)")).noForm("americanisations?");
    return N.pos(pos)
        .withSubstringHint("i[sz](e|a|ing)")
        .andOr(
            N.form(".+is" + ending).and(EnglishParameters.VARIANT.withValue("GB-oxendict"))
                .and(infixMismatch(regex, iseVariant, "s", "z", pos, null, "Oxford spelling uses '-iz-' in suffixes")),
            infixMismatch(regex, iseVariant, "s", "z", pos, "%s English uses '-is-' in suffixes", "%s English uses '-iz-' in suffixes")
        )
        .andNot(possiblyFrench).andNot(possiblyProper)
        .noForm("advertis.*|maize|brais.*|merchandis.*|misadvis.*|chastis.*|(de)?serializ.*");
  }

  /**
   * The same regex and variants serve both verbs and adjectives; only the message differs, and the
   * choice depends on how the stem alone is tagged.
   */
  private static NodePattern lDoubling() {
    String regex = lDoublingForm.pattern();
    String pos = "VB[DGN]|NNS?|JJ[RS]?";
    NodePattern changeVerb = infixMismatch(regex, lDoublingVariant.pattern(), "l", "", pos, "%s English doubles '-l-' in suffixes", "%s English does not double '-l-' in suffixes")
        .andNot(N.inFormSequence(1, "business", "traveller"))
        .noForm("cancelling");
    NodePattern changeAdj = infixMismatch(regex, lDoublingVariant.pattern(), "l", "", pos, "%s English doubles '-l-' in comparative and superlative adjectives", "%s English does not double '-l-' in comparative and superlative adjectives");
    return N.pos(pos).withSubstringHint("l(e[dr]|ing|est|or|ous)").and((node, match) -> {
      // Example "cruellest": the range starts at 5, so the stem is "cruel"; it is tagged JJ, which
      // sends it to changeAdj.
      TextRange range = infixRange(lDoublingForm, node.form());
      if (range == null) return null;
      String stem = node.form().substring(0, range.start());
      List<String> stemPos = node.tree().treeSupport().tagToken(stem).posReadings();
      // A stem tagged both VB and JJ is treated as a verb because that test comes first.
      if (stemPos.contains("VB")) return changeVerb.match(node, match);
      if (stemPos.contains("JJ")) return changeAdj.match(node, match);
      return null;
    });
  }

  private static NodePattern ae() {
    // The token's lemma must start with one of these stems (or be caesium or faeces); that limits
    // the check to known words, since beforeAe alone is very broad.
    String lemmasWithAe = "(ana?emi|ana?esthe|gyna?eco|ha?em[oa]|pa?ediatr|pa?edo|septica?em|leuka?em|syna?esthe|pala?eontolog|ca?ec).+|ca?esium|fa?eces";
    String beforeAe = "an|c|f|gyn|h|p|pal|leuk|septic|syn";
    // Example "anaemia" under US: group 1 is "an", group 2 is "ae", group 3 is "mia", and the
    // expected "e" gives "anemia".
    String regex = "(" + beforeAe + ")(a?e)(.+)";
    String pos = "NNS?|JJ|VB[DG]?";
    return N.pos(pos).lemma(lemmasWithAe).withSubstringHint("(" + beforeAe + ")a?e")
      .and(infixMismatch(regex, "US", "e", "ae", pos, "American English uses '-e-' instead of '-ae-' in some words of Greek and Latin origin", "%s English uses '-ae-' instead of '-e-' in some words of Greek and Latin origin"));
  }

  private static NodePattern erRe() {
    String beforeRe = "calib|cent|fib|lit|louv|lust|meag|mit|och|philt|reconnoit|sab|scept|sepulch|somb|spect|theat|tit";
    // Example "theatre" under US: group 1 is "theat", group 2 is "re", group 3 is empty, which
    // gives "theater".
    String regex = "(" + beforeRe + ")(er|re)(.*)";
    String pos = "NNS?|JJ|VB";
    // Exempts capitalized tokens with any label, every "specter", and "center(s)" when a
    // capitalized adjective or noun comes before it, or when a preposition follows it with a
    // capitalized token at neighbour offset 2.
    NodePattern properName = capitalized.andOr(N.label(".*"), N.form("specter"), N.form("centers?").andOr(
                                                    N.directlyAfter(capitalized.pos("JJ.*|NN.*")),
                                                    N.directlyBefore(N.pos("IN")).withNeighbor(2, capitalized)));
    return N.pos(pos).withSubstringHint("(" + beforeRe + ")(er|re)")
      .and(infixMismatch(regex, erVariant, "er", "re", pos, "American English uses '-er' instead of '-re'", "%s English uses '-re' instead of '-er'"))
      .noPos("VBZ").andNot(properName);
  }

  private static NodePattern eable() {
    String beforeAble = "lik|liv|rat|sal|siz|shak";
    // Example "likable" under GB: group 1 is "lik", group 2 is empty, group 3 is "able"; the
    // expected "e" gives "likeable".
    String regex = "(?:un)?(" + beforeAble + ")(e?)(abi?l.+)";
    String pos = "JJ|NNS?";
    return N.pos(pos).withSubstringHint("(" + beforeAble + ")e?abi?l")
        .and(infixMismatch(regex, "GB.*|AU|NZ", "e", "", pos, "%s English usually keeps the '-e-' before '-able'", "%s English usually drops the '-e-' before '-able'"));
  }

  /**
   * Shared check: variants whose id fully matches variant1Regex expect infix1 and all others
   * expect infix2; formRegex must put the infix in capture group 2.
   */
  private static NodePattern infixMismatch(String formRegex, String variant1Regex, String infix1, String infix2, String replacementPos,
                                           String to1Message, String to2Message) {
    Pattern pattern = Pattern.compile(formRegex, Pattern.CASE_INSENSITIVE);
    // asMatchPredicate needs the whole id to match, so "GB" does not match "GB-oxendict" unless
    // the regex allows a suffix, as "GB.*" does.
    Predicate<String> isVariant1 = Pattern.compile(variant1Regex).asMatchPredicate();
    return NodePattern.custom((node, match) -> {
      String form = node.form();

      TextRange range = infixRange(pattern, form);
      if (range == null) return null;

      Tree tree = node.tree();
      Setting.Value variantValue = EnglishParameters.VARIANT.getValueObject(tree);
      // With no variant set, or an empty id, nothing is reported, so spelling is never judged
      // without a known variant.
      if (variantValue == null || variantValue.id().isEmpty()) {
        return null;
      }

      boolean expectsVariant1 = isVariant1.test(variantValue.id());
      String expectedInfix = expectsVariant1 ? infix1 : infix2;
      // The infix already fits the variant; for example "colours" under GB expects "u" and finds
      // "u".
      if (expectedInfix.equals(range.substring(form))) {
        return null;
      }

      String replacement = range.replace(form, expectedInfix);
      // The rewritten form must be tagged with one of the allowed parts of speech; otherwise the
      // swap would suggest a string the tagger does not know as such a word.
      if (!tree.treeSupport().tagToken(replacement).hasPos(replacementPos)) {
        return null;
      }

      // Offers a switch to every non-empty variant on the other side of variant1Regex, that is, to
      // each variant where the current spelling is correct.
      ActionSuggestion.ChangeParameter[] actions = EnglishParameters.VARIANT.possibleValues(RuleClient.FullyCapable).stream()
        .filter(v -> isVariant1.test(v.id()) != expectsVariant1 && !v.id().isEmpty())
        .map(v -> EnglishParameters.VARIANT.changeTo(tree, v.id()))
        .toArray(ActionSuggestion.ChangeParameter[]::new);
      // If every possible variant falls on one side of the regex there is nothing to offer; this
      // is treated as a broken rule setup and throws.
      if (actions.length == 0) {
        throw new AssertionError("No variant-changing suggestions for " + variant1Regex + "," + expectsVariant1);
      }

      return match
          .withCorrector(replace(node, replacement))
          .withMessage(String.format(expectsVariant1 ? to1Message : to2Message, EnglishParameters.Variant.countryAdj(variantValue)))
          .withActions(actions);
    });
  }

  /**
   * Returns the bounds of group 2 only when the whole form matches; "travelled" gives the range 6
   * to 7.
   */
  private static @Nullable TextRange infixRange(Pattern pattern, String form) {
    Matcher matcher = pattern.matcher(form);
    return matcher.matches() ? new TextRange(matcher.start(2), matcher.end(2)) : null;
  }

  /**
   * Example under US with ["traveled", "travelled"]: the expected infix is "", and "travelled" has
   * "l" while its counterpart "traveled" is present, so only "traveled" remains; a lone
   * "travelled" would be kept.
   */
  static List<String> removeVariantIncompatibleSuggestions(List<String> result, Tree tree) {
    if (result.stream().noneMatch(lDoublingForm.asMatchPredicate())) {
      return result; // no suggestion has an l-doubling form, so there is nothing to filter
    }
    String variant = EnglishParameters.VARIANT.getValue(tree);
    // getValue returns a string, so an unknown variant shows up as empty rather than null.
    if (variant.isEmpty()) return result; // don't filter anything if variant is not known

    String expectedInfix = lDoublingVariant.matcher(variant).matches() ? "l" : "";
    // Set copy for constant-time lookup of each suggestion's counterpart.
    Set<String> resultSet = new HashSet<>(result);
    Set<String> toRemove = StreamEx.of(result).filter(s -> {
      TextRange range = infixRange(lDoublingForm, s);
      return range != null && !expectedInfix.equals(range.substring(s)) && resultSet.contains(range.replace(s, expectedInfix));
    }).toSet();
    // Filters the original list, so the remaining suggestions keep their order and duplicates.
    return result.stream().filter(s -> !toRemove.contains(s)).toList();
  }

  /**
   * In American English, periods and commas are always placed within quotation marks.
   * However, periods and commas are generally placed outside the closing quotation marks in British usage.
   */
  static NodePattern variantQuotePunctuation() {
    // A period just before the last token is not moved after the quote.
    NodePattern closingQuotationPeriod = dot.directlyBefore(lastToken);
    // A comma with an apostrophe or quote among the tokens after the next two is kept where it is.
    NodePattern quotationInternalPunctuation = comma.and(n -> n.forward().skip(2).anyMatch(aposOrQuote::matches));
    // Punctuation whose head is a clausal complement, or has a direct-speech parataxis dependent,
    // is part of quoted speech and stays put.
    NodePattern quotedSpeechPunct = N.withHead("punct", NodePattern.or(
        N.withHeadRelation("ccomp"), N.withDependent("parataxis", Semantics.directSpeech)
    )).trace("quoted direct speech");
    // Punctuation with no space after it that runs into a letter word looks like part of a code
    // fragment.
    NodePattern codeFragmentWithStringLiteral = N.noSpaceAfter().directlyBefore(letterWord);
    NodePattern apos = N.form("['’`‘]");
    // An apostrophe right after a plural noun ending in "s" is possessive rather than a closing
    // quote, unless an opening-position apostrophe comes earlier.
    NodePattern possessiveApostrophe = N.directlyAfter(
      apos.noSpaceBefore().directlyAfter(N.pos("NNS").form(".+s"))).andNot(N.after(apos.and(Quotes.openingPosition)));
    // US and CA move the mark before the quote; GB variants, AU and NZ move it after.
    return N.form("[.,]").andOr(
        movePunctBeforeQuote.and(punctBeforeQuotesVariant).andNot(codeFragmentWithStringLiteral).andNot(possessiveApostrophe),
        movePunctAfterQuote().and(punctAfterQuotesVariant).andNot(closingQuotationPeriod).andNot(quotationInternalPunctuation).andNot(quotedSpeechPunct)
    )
        .and((node, match) -> {
          // If the previous token is a quote, the mark currently sits after it and belongs inside;
          // otherwise it belongs outside.
          String expected = aposOrQuote.matches(node.prevNode()) ? "inside" : "outside";
          // requireNonNull throws if the variant is missing.
          Setting.Value variant = Objects.requireNonNull(EnglishParameters.VARIANT.getValueObject(node.tree()));
          String message = StringTools.uppercaseFirstChar(punctuationName(node.form())) +
                           " should be placed " + expected + " quotation marks in " + EnglishParameters.Variant.countryAdj(variant) + " English";
          return match.withMessage(message);
        })
        .andNot(N.directlyAfter(inCodeContext));
  }

}
