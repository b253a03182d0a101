/*
 * Finds numerals in parsed English sentences and proposes replacing them with words or with a
 * digits-plus-word form. rules() wraps three pattern sets into rules: one for a number opening a
 * sentence, one combining small cardinals, ordinals and run-on number pairs, and one for large
 * round numbers. Each pattern builder chains NodePattern constraints over the dependency tree and
 * ends in a custom pattern. That custom pattern parses the token, calls the spell-out helpers and
 * attaches a NodeCorrector; it yields no match when parsing or spelling fails. The
 * SPELL_OUT_NUMERALS parameter stored with the tree decides which digit lengths are eligible.
 * Within a pattern chain, the marks "Number" and "AnotherNumber" let later constraints refer back
 * to the matched token.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.highlightPlusOneChar;
import static ai.grazie.rules.common.CommonPatterns.inAllCapitalizedSentence;
import static ai.grazie.rules.common.CommonPatterns.inParentheses;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.parenthesis;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.slash;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.en.EnglishTreePatterns.typeSynonyms;
import static ai.grazie.rules.en.EnglishTreePatterns.verbAsCompoundToleratingHead;
import static ai.grazie.rules.en.Semantics.ageRelatedWords;
import static ai.grazie.rules.en.Semantics.progressUnit;
import static ai.grazie.rules.en.Semantics.timeRelatedWords;
import static ai.grazie.rules.en.Semantics.timeUnits;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

// These rules suggest the number spell out when it is more acceptable in English style.
class SpellingOutNumbers {
    /**
     * The sentence-start rule picks between its two messages by the length of the number; the
     * general message also serves the ordinal pattern.
     */
    private static final String SPELL_OUT_NUMBER_MSG = "Consider spelling out the number";
    private static final String SPELL_OUT_START_SMALL_NUMBER =
      "Consider spelling out the number at the beginning of the sentence";
    private static final String SPELL_OUT_START_LARGE_NUMBER =
      "Consider rewording the sentence or spelling out the number";
    private static final String SPELL_OUT_LARGE_ROUND_NUMBER_MSG =
      "Consider using words for large round numbers for better readability";
    private static final String SPELL_OUT_RUN_ON_NUMBERS_MSG =
      "Writing one of the two numbers in words can enhance readability";

    /**
     * Indexed directly by value 0–19, so array position equals the number. spellOutBelowHundred,
     * spellOutBelowThousand and largeRoundNumberToWord all rely on that.
     */
    private static final String[] singleWordSmallNumbers = new String[]{
      "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
      "ten", "eleven", "twelve", "thirteen", "fourteen",  "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"
    };
    /**
     * Indexed by the tens digit minus two, so index 0 is twenty. For 47: 47 / 10 - 2 = 2, which
     * gives "forty".
     */
    private static final String[] tens = new String[]{"twenty", "thirty", "forty", "fifty",
      "sixty", "seventy", "eighty", "ninety"};

    /**
     * Same index-equals-value layout as singleWordSmallNumbers, for ordinals 0–19.
     */
    private static final String[] singleWordSmallOrdinalNumbers = new String[]{
      "zeroth", "first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth",
      "tenth", "eleventh", "twelfth", "thirteenth", "fourteenth", "fifteenth", "sixteenth", "seventeenth",
      "eighteenth", "nineteenth"
    };
    /**
     * Parallel to tens and used only when the ones digit is zero. For 60: 60 / 10 - 2 = 4, which
     * gives "sixtieth".
     */
    private static final String[] tensOrdinal = new String[]{"twentieth", "thirtieth", "fortieth", "fiftieth",
      "sixtieth", "seventieth", "eightieth", "ninetieth"};

    /**
     * The keys are exactly the three bases largeRoundNumbers can pass. Each word starts with a
     * space so it can be appended directly to digits or a word, as in "250 thousand".
     */
    private static final Map<Long, String> largeRoundNumbers = Map.of(1000L, " thousand", 1_000_000L, " million",
      1_000_000_000L, " billion");

    /**
     * Used both as a suffix inside form regexes and in replaceAll to strip the suffix before
     * parsing. Because it is unanchored, replaceAll removes every occurrence: "21st" becomes "21".
     */
    static final String ordinalEnding = "(st|nd|rd|th)";

    /**
     * An ordinal number below a hundred written in words, such as "second" or "forty-first".
     */
    static final NodePattern spelledOrdinalBelowHundred = N.form(
      "((" + String.join("|", tens) + ")-)?(" + String.join("|", singleWordSmallOrdinalNumbers) + ")|" + String.join("|", tensOrdinal));

    /**
     * Matched against token forms. In prohibitedInSentence, a number directly before one of these
     * tokens blocks suggestions for the whole sentence. In spellingOutRoundNumbers it excludes
     * numbers whose head is a unit. Single letters such as s, m, y and w are included, so such a
     * lone letter after a number counts.
     */
    private static final NodePattern uomOrAbbr = N.form("(foot|inch|mile|ounce|pound|degree)|" +
        "(kilo|deci|centi|milli|nano)?(meter|metre|liter|litre|gram(me)?|hertz|watt)|" +
        "(mega|giga)?(tonne|pixel|hertz|watt)|" +
        "(da|[QRYZEPTGMkhdcm\u03BCnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|Ω|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|" +
        "MMBtu|lux|rad|grad|pt|mpg|" +
        "[ndkmgt](b|hz)|" +
        "ms|px|" +
        "[kdcm]m|[kmhc]g|[md]l|" +
        "b?hp|cc|" +
        "lb|ft|hr|min|sec|[symw]|" +
        "[rf]p[smhdy]"); // SI quantity unit symbols + degree + mpg + memory quantity unit symbols + frames per second

    /**
     * The second rule joins the cardinal, ordinal and run-on patterns with or, so they share one
     * rule id and the SPELL_OUT_NUMERALS setting. Its examples show how the values "single",
     * "single+large" and "single+double+large" widen the set of eligible numbers. In the examples,
     * <b> marks the reported span and its replacement.
     */
    static List<Rule.PatternRule> rules() {
      return List.of(
        new Rule.PatternRule(
          "Style.SPELLING_OUT_NUMBERS_SENT_START",
          "Spell out numbers that start a sentence",
          "Using words instead of numbers to start a sentence improves readability and clarity.",
          "https://topcontent.com/for-writers/blog/can-you-start-a-sentence-with-a-number/",
          spellingOutNumbersSentStart(),
          new Example(
            "<b>7 </b>puppies played with three tennis balls at the dog park.",
            "Consider spelling out the number at the beginning of the sentence",
            "<b>Seven</b> puppies played with three tennis balls at the dog park."
          ),
          new Example(
            "<b>90</b> people waited at the airport.",
            "Consider spelling out the number at the beginning of the sentence",
            "<b>Ninety</b> people waited at the airport."
          ),
          new Example(
            "<b>250</b> babies are born every minute.",
            "Consider rewording the sentence or spelling out the number",
            "<b>Two hundred fifty</b> babies are born every minute."
          )
        ),
        new Rule.PatternRule(
          "Style.SPELLING_OUT_NUMBERS",
          EnglishParameters.SPELL_OUT_NUMERALS.displayName(),
          """
          In formal and professional writing, numbers from zero to nine are usually spelled out in words.
          Numbers 10 and above are generally written in numerals.
          """,
          "https://www.niu.edu/writingtutorial/grammar/use-of-numbers.shtml",
          NodePattern.or(spellingOutNumbers(), spellingOutOrdinalNumbers(), spellingOutRunOnNumbers()),
          new Example(
            "In <b>4 </b>languages; <b>4th</b> floor; with 4 hundred books (0–9 excluding large numerals)",
            List.of(SPELL_OUT_NUMBER_MSG, SPELL_OUT_NUMBER_MSG),
            List.of("In <b>four</b> languages; <b>fourth</b> floor; with 4 hundred books (0–9 excluding large numerals)"),
            Map.of(EnglishParameters.SPELL_OUT_NUMERALS, "single")
          ),
          new Example(
            "In <b>4 </b>languages; <b>4th</b> floor; with <b>4 </b>hundred books (0–9 including large numerals)",
            List.of(SPELL_OUT_NUMBER_MSG, SPELL_OUT_NUMBER_MSG, SPELL_OUT_NUMBER_MSG),
            List.of("In <b>four</b> languages; <b>fourth</b> floor; with <b>four</b> hundred books (0–9 including large numerals)"),
            Map.of(EnglishParameters.SPELL_OUT_NUMERALS, "single+large")
          ),
          new Example(
            "In <b>4 </b>languages; with <b>4 </b>hundred books; <b>4th</b> floor; in <b>14</b> countries; " +
              "<b>14th</b> century; for <b>40</b> thousand people (0–99 including large numerals)",
            List.of(SPELL_OUT_NUMBER_MSG, SPELL_OUT_NUMBER_MSG, SPELL_OUT_NUMBER_MSG, SPELL_OUT_NUMBER_MSG,
              SPELL_OUT_NUMBER_MSG, SPELL_OUT_NUMBER_MSG),
            List.of(
              "In <b>four</b> languages; with <b>four</b> hundred books; <b>fourth</b> floor; in <b>fourteen</b> countries; " +
              "<b>fourteenth</b> century; for <b>forty</b> thousand people (0–99 including large numerals)"
            ),
            Map.of(EnglishParameters.SPELL_OUT_NUMERALS, "single+double+large")
          )
        ),
        new Rule.PatternRule(
          "Style.SPELLING_OUT_LARGE_NUMBERS",
          "Spell out large round numbers",
          "With large round numerals, use words instead of numbers to enhance readability. For large mixed " +
            "numerals (such as '5,500,000'), use a number-plus-word combination.",
          "https://engrcomm.che.utexas.edu/faq/what-are-the-rules-for-writing-numbers/",
          spellingOutRoundNumbers(),
          new Example(
            "It was based on a survey of <b>250,000</b> adults.",
            "Consider using words for large round numbers for better readability",
            "It was based on a survey of <b>250 thousand</b> adults."
          ),
          new Example(
            "He inherited <b>2,000,000</b> dollars.",
            "Consider using words for large round numbers for better readability",
            "He inherited <b>two million</b> dollars."
          ),
          new Example(
            "We now have more than <b>5,500,000</b> users worldwide.",
            "Consider using words for large round numbers for better readability",
            "We now have more than <b>5.5 million</b> users worldwide."
          )
        )
      );
    }

    /**
     * Returns null for negatives and for 100 and above. For 42: last is 2 and the tens index is 2,
     * which gives "forty-second". For 40: last is 0, so the whole word comes from tensOrdinal as
     * "fortieth".
     */
    @Nullable
    private static String spellOutOrdinalBelowHundred(int number) {
      if (number < 0) return null;

      if (number < 20) {
        return singleWordSmallOrdinalNumbers[number];
      }

      if (number < 100) {
        int last = number % 10;
        // Computed before the zero check but only used when the ones digit is non-zero.
        String first = tens[number / 10 - 2];
        return last == 0 ? tensOrdinal[number / 10 - 2] : first + "-" + singleWordSmallOrdinalNumbers[last];
      }

      return null;
    }

    /**
     * Cardinal counterpart of spellOutOrdinalBelowHundred. For 37 it builds "thirty" + "-" +
     * "seven". The null result for negatives and for 100 and above is what makes spellOut fail for
     * negative input.
     */
    @Nullable
    private static String spellOutBelowHundred(int number) {
      if (number < 0) return null;

      if (number < 20) {
        return singleWordSmallNumbers[number];
      }

      if (number < 100) {
        String first = tens[number / 10 - 2];
        int last = number % 10;
        return last == 0 ? first : first + "-" + singleWordSmallNumbers[last];
      }

      return null;
    }

    /**
     * Spells only the hundreds digit and the last two digits, ignoring higher digits, so it can
     * serve as the tail of a thousands value. For 45_250: hundreds is 452 % 10 = 2 and last is 50,
     * giving "two hundred fifty". spellOut calls it only with 100 ≤ number < 100_000.
     */
    @Nullable
    private static String spellOutBelowThousand(int number) {
      int last = number % 100;
      int hundreds = number / 100;
      // Below 1000, hundreds is already a single digit; above it, the modulo drops the thousands.
      if (number >= 1000) {
        hundreds %= 10;
      }

      // The empty result tells spellOut there is no tail, which it checks with isEmpty so that no
      // trailing space is added.
      if (hundreds == 0 && last == 0) {
        return ""; // for number="2000" this should yield "two thousand"
      }

      String hundredsSpelledOut = singleWordSmallNumbers[hundreds] + " hundred";

      // No "and" is inserted: 305 gives "three hundred five". For 1_050, hundreds is 0, so only
      // "fifty" is returned.
      return hundreds == 0 ? spellOutBelowHundred(last)
        : last == 0 ? hundredsSpelledOut
        : hundredsSpelledOut + " " + spellOutBelowHundred(last);
    }

    /**
     * Dispatches by magnitude and returns null from 100_000 upward, as it does for negatives. The
     * null makes the enclosing custom pattern fail, so spellOutNumber never suggests words for
     * six-digit or longer numbers.
     */
    @Nullable
    private static String spellOut(int number) {
      if (number < 100) return spellOutBelowHundred(number);
      if (number < 1000) return spellOutBelowThousand(number);

      if (number < 100_000) {
        int thousands = number / 1000;
        String lower = spellOutBelowThousand(number);
        // For 2_000: thousands is 2 and lower is "", giving "two thousand". For 12_007: thousands
        // is 12 and lower is "seven", giving "twelve thousand seven".
        return spellOutBelowHundred(thousands) + " thousand" + (lower.isEmpty() ? "" : " " + lower);
      }

      return null;
    }

    /**
     * Returns a one-decimal digits-plus-word form when number is a multiple of a tenth of base,
     * and null otherwise. For 5_500_000 with base 1_000_000: divisible by 100_000, so 5.5 becomes
     * "5.5 million". 5_550_000 is not divisible, so there is no suggestion.
     */
    private static String mixedNumeral(long number, long base, String baseWord) {
      if (number % (base / 10L) == 0L) {
        double decimal = (double) number / base;
        // The decimal separator is pinned to '.' so the result does not depend on the default
        // locale. "#.#" has no grouping, and the root locale's digits are ASCII.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setDecimalSeparator('.');
        // "#.#" prints at most one fractional digit and drops a zero fraction.
        return new DecimalFormat("#.#", symbols).format(decimal) + baseWord;
      }
      return null;
    }

    /**
     * Builds the word form once largeRoundNumbers has chosen base. matches requires the whole
     * parameter to equal an alternative, so the plain "single" setting sets neither flag and
     * always yields digits. With "single+large": 2_000_000 has units 2, below base * 10, giving
     * "two million". 40_000_000 is not below base * 10 and the double flag is off, giving "40
     * million". With "single+double+large", 40_000_000 gives "forty million".
     */
    private static String largeRoundNumberToWord(long number, long base, String spellOutParameter) {
      boolean spellOutDouble = spellOutParameter.matches("single\\+double\\+large");
      // The regex also accepts an empty parameter value alongside "single+large".
      boolean spellOutSingle = spellOutParameter.matches("|single\\+large");

      String baseWord = largeRoundNumbers.get(base);
      long units = number / base;
      if (number % base == 0) {
        // units is below 10 in this branch, so it indexes the 0–19 table directly.
        if (number < base * 10 && (spellOutDouble || spellOutSingle)) return singleWordSmallNumbers[(int) units] + baseWord;
        // Reached only under "single+double+large" with units from 10 to 99, which
        // spellOutBelowHundred covers.
        if (number < base * 100 && spellOutDouble) return spellOutBelowHundred((int) units) + baseWord;
        return units + baseWord;
      }
      // A number that is not a whole multiple of base falls through to mixedNumeral, which may
      // return null.
      return mixedNumeral(number, base, baseWord);
    }

    /**
     * Chooses the base by range: thousand below a million, million below a billion, billion below
     * a trillion, and null above. Callers pass only 100_000 and above, so the thousand branch
     * always has at least 100 units and stays in digits. For example, 250_000 gives "250 thousand"
     * and 100_000 gives "100 thousand".
     */
    @Nullable
    private static String largeRoundNumbers(long number, String spellOutParameter) {
      if (number < 1_000_000) {
        return largeRoundNumberToWord(number, 1000, spellOutParameter);
      }

      if (number < 1_000_000_000) {
        return largeRoundNumberToWord(number, 1_000_000, spellOutParameter);
      }

      if (number < 1_000_000_000_000L) {
        return largeRoundNumberToWord(number, 1_000_000_000, spellOutParameter);
      }

      return null;
    }

    /**
     * Strips every ordinal suffix and parses the rest as an int. A form that does not parse, or a
     * value of 100 or more, yields null and hence no match. The suffix is not checked against the
     * digit, so "2th" still becomes "second". The corrector is marked batch-capable under a fixed
     * id.
     */
    private static NodePattern spellOutOrdinalNumber() {
      return NodePattern.custom((node, match) -> {
        String number = node.form().replaceAll(ordinalEnding, "");
        try {
          String spelled = spellOutOrdinalBelowHundred(Integer.parseInt(number));
          return spelled == null ? null :
            match.withCorrector(NodeCorrector.replace(node, spelled).batchCapable("SpellOutOrdinalNumber"));
        } catch (NumberFormatException e) {
          return null;
        }
      });
    }

    /**
     * Parses the whole token form as an int, so forms with commas or decimals throw and are
     * rejected. A null batchId, which the run-on pattern passes, gives a plain replace corrector;
     * any other id makes the corrector batch-capable.
     */
    private static NodePattern spellOutNumber(@Nullable String batchId) {
      return NodePattern.custom((node, match) -> {
        try {
          String spelled = spellOut(Integer.parseInt(node.form()));
          return spelled == null ? null :
            match.withCorrector(batchId == null ?
              NodeCorrector.replace(node, spelled) :
              NodeCorrector.replace(node, spelled).batchCapable(batchId));
        } catch (NumberFormatException e) {
          return null;
        }
      });
    }

    /**
     * Reads the setting from the node's tree on every match and removes commas, so "250,000"
     * parses as 250000. Only numbers n with 100_000 ≤ n < 10^12 that are divisible by 100
     * continue. A result starting with "one " offers two alternatives and is the only case not
     * marked batch-capable.
     */
    private static NodePattern spellOutRoundNumber(@NotNull String batchId) {
      return NodePattern.custom((node, match) -> {
        String spellOutParameter = EnglishParameters.SPELL_OUT_NUMERALS.getValue(node.tree());
        String numberForm = node.form().replaceAll(",", "");
        try {
          long number = Long.parseLong(numberForm);
          // These bounds make the null branch of largeRoundNumbers unreachable from here;
          // Long.parseLong failures on huge or non-numeric forms are caught below.
          if (100_000 > number || number >= 1_000_000_000_000L || number % 100 != 0) {
            return null;
          }
          String spelled = largeRoundNumbers(number, spellOutParameter);
          if (spelled == null) {
            return null;
          } else if (spelled.startsWith("one ")) {
            // substring(4) drops "one ", so "one million" gets the alternative "a million".
            return match.withCorrector(NodeCorrector.replace(node, List.of(spelled, "a " + spelled.substring(4))));
          } else {
            return match.withCorrector(NodeCorrector.replace(node, spelled).batchCapable(batchId));
          }
        } catch (NumberFormatException e) {
          return null;
        }
      });
    }


    /**
     * Shared month matcher from the English date checker. It is used by the sentence-start,
     * cardinal and ordinal patterns to avoid dates such as "June 17".
     */
    private static final NodePattern month = EnglishDateChecker.INSTANCE.month;


    /**
     * Three length alternatives choose the message, and only the one-digit case also highlights
     * one extra character. Since spellOut fails from 100_000, longer numbers never match. The
     * number must be the first token and be followed by a space. It is excluded when its head or
     * an acl dependent is an action-with-numbers word, or when it has a numeric nmod. It is also
     * excluded when its head is a month, or when it sits directly before punctuation, a
     * capitalized word, a unit or a clock marker. Years whose head lacks the NNS tag, or that have
     * any dependent, are excluded too.
     */
    private static NodePattern spellingOutNumbersSentStart() {
      // One batch id is shared by all three length alternatives.
      String batchId = "SpellOutSentenceStartNumber";
      return NodePattern.or(
          N.form("[1-9]").and(spellOutNumber(batchId)).and(CommonPatterns.highlightPlusOneChar)
            .message(SPELL_OUT_START_SMALL_NUMBER),
          N.form("[1-9]\\d").and(spellOutNumber(batchId))
            .message(SPELL_OUT_START_SMALL_NUMBER),
          N.form("[1-9]\\d+").and(spellOutNumber(batchId))
            .message(SPELL_OUT_START_LARGE_NUMBER))
        .and(CommonPatterns.firstToken).spaceAfter()
        .andNot(NodePattern.or( // exceptions of common constructions not having nouns as the numeral's subject
          N.withHead(Semantics.actionWithNumbers),
          N.withDependent("acl.*", Semantics.actionWithNumbers)
        ))
        .noDependents("nmod", possiblySkipDown("nummod", withNumberLikeForm))
        .andNot(N.withHead(month)) // 31 March 1943
        .andNot(N.directlyBefore(
          NodePattern.or(
            EnglishTreePatterns.anyPunct, // we preserve all cases not ending the sentence to exclude obscure exceptions
            capitalizedMiddle, // tramp steamer 19 Sereanu, 3 Uranus...
            // 40 ft loads of cotton, 4 pt 7½ dive, 6pm, 2am ..
            N.form("(da|[QRYZEPTGMkhdcm\u03BCnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|Ω|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|" +
              "MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|" +
              "[rf]p[smhdy]|pm|am|a\\.m\\.?|p\\.m\\.?|o['’`‘]clock")
          ))
        )
        .andNot(DateChecker.year.andOr( // in these cases, we do not suggest spelling out the start
          // scenic through 1813, O 1822, utilize 1950, precursor (to the much superior) 1976 Claw ...
          N.withHead(N.noPos("NNS")),
          // 1648 find, 1970 letter, 1980 with tax incentives, 1518: if,...
          N.withDependent(".*")
        ))
        .andNot(inAllCapitalizedSentence)
        .andNot(prohibitedInSentence)
        .andNot(N.inSentenceWith(prohibitedInSentence));
    }

    /**
     * Digits with a single '.' or ',' separator, such as "0.5" or "1,000".
     */
    private static final NodePattern decimalNumber = N.form("\\d*[.,]\\d+");
    private static final NodePattern twoDigitNumber = N.form("\\d{2}");
    /**
     * Years are left out so that a date like "in 1988" does not count as a number too big to spell
     * out.
     */
    private static final NodePattern threePlusDigitNumber = N.form("\\d{3,}")
      .andNot(DateChecker.year);
    /**
     * What counts as too big depends on the setting. Under "single+double+large", decimals and
     * three-plus-digit non-years count. Under "single+large", "single" or an empty value,
     * two-digit numbers count as well. The cardinal and run-on patterns use this both as a
     * threshold and as a guard against nearby large numbers.
     */
    private static final NodePattern numberTooBigToSpellOut = NodePattern.or(
      EnglishParameters.SPELL_OUT_NUMERALS.withValue("single\\+double\\+large")
        .andOr(decimalNumber, threePlusDigitNumber),
      EnglishParameters.SPELL_OUT_NUMERALS.withValue("|single(\\+large)?")
        .andOr(decimalNumber, twoDigitNumber, threePlusDigitNumber) // growing to below 400 thousand in 1988 and 1989
    );

    /**
     * Matches a nummod number outside parentheses that is paired with a parenthesized number. The
     * pairing can be through its next sibling, an appos dependent, or a CD nmod after the head in
     * the local tree. The cardinal and round-number patterns exclude such numbers.
     */
    private static final NodePattern followedByNumberInParentheses = N.withHeadRelation("nummod")
      .andNot(inParentheses)
      .andOr(
        N.withNextSibling(inParentheses.withHeadRelation("nummod")),
        N.withDependent("appos", inParentheses),
        N.inLocalTree().withDependent("nmod", inParentheses.pos("CD").afterHead())
      );

    /**
     * A number-like token directly before a unit symbol or "=", or directly after "=" or "+".
     * Through inSentenceWith, one such token anywhere in a sentence suppresses sentence-start and
     * cardinal suggestions for every number in that sentence.
     */
    private static final NodePattern prohibitedInSentence = withNumberLikeForm.andOr(
      // a number followed by a unit or "="
      N.directlyBefore(NodePattern.or(
        uomOrAbbr,
        N.form("=")
      )),
      // a number preceded by "=" or "+"
      N.directlyAfter(N.form("[=+]"))
    );


    /**
     * Candidates are single digits under any setting and two-digit numbers only under
     * "single+double+large". The number must hold one of several syntactic positions and appear in
     * a non-measurement context. It must be followed by a space, by punctuation (not "+") that has
     * a space after it and a non-punctuation token before it, or be the last token. It then passes
     * a long chain of exclusions before spellOutNumber builds the fix. A single first-token digit
     * before a capitalized non-number word also gets "." inserted after it.
     */
    private static NodePattern spellingOutNumbers() {
      // Links the number to a head that has a too-big number among these dependents, so a small
      // number coordinated or attached with a large one stays in digits.
      NodePattern withNumberTooBigToSpellOut = N.withDependent("nummod|compound|nmod|obl|conj|xcomp", numberTooBigToSpellOut);
      // Measurement contexts: currency and unit lemmas, time and progress units, currency symbols,
      // age, percentage and point words, percent signs, case-sensitive unit symbols and clock
      // markers. An uppercase compound followed by a non-uppercase token also counts. These are
      // checked as heads, dependents and adjacent tokens.
      NodePattern measurements = NodePattern.or(
        // 2-acre field; 3-mile pursuit; inch-long worm
        possiblySkipDown("nmod", N.lemma("baht|dollar|euro|pound|ruble|(foot|inch|mile|ounce|pound|degree)|" +
          "(kilo|deci|centi|milli|nano)?(meter|metre|liter|litre|gram(me)?|hertz|watt)|(mega|giga)?(tonne|pixel|hertz|watt)")),
        timeUnits, progressUnit,
        // $3, €3
        N.form("[$\u00a3\u20ac\u00a5\u20bd]"),
        // 3 years of age, 2 mile race, 8 kpg;  // 3 percent, 15 p(oints)
        N.lemma("age|percentage|per|point"),
        // 0.01 % increase
        Number.anyPercent,
        N.formCaseSensitive("(da|[QRYZEPTGMkhdcm\u03BCnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|Ω|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|" +
          "MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy]"),
        // 3 a.m., 5 o'clock
        N.form("pm|am|a\\.m\\.?|p\\.m\\.?|o['’`‘]clock"),
        upperCase.withHeadRelation("compound").directlyBefore(not(upperCase))
      );

      // Contexts where the digit acts as a label rather than a quantity: goeswith links, nouns
      // such as article, version or number, "No." before it, and a nummod right after its head.
      // Proper-noun-only tags, any entity label, type synonyms, capitalized mid-sentence words and
      // verbs heading a compound also count.
      NodePattern enumeratedNoun = NodePattern.or(
        N.withHeadRelation("goeswith"),        // 95th Air Group ... the 95th is turned ...
        N.withDependent("goeswith", capitalized), // 95th Air Group | Group 95th was Nisei...
        N.lemma("act|action|activity|operation|plan|reaction|response|deed|move|article|version|instance|number"),
        N.inFormSequence(1, "no", "\\."), // No. 127
        N.withDependent("nummod", N.directlyAfterHead()), // J2B 1 | Shuttle STS 128
        N.onlyPos("NNP?").noPotentialPos("IN"),
        N.label(".*"), typeSynonyms, // section 1
        capitalizedMiddle,
        verbAsCompoundToleratingHead  // 4 G / 89d
      );

      // True when a phrase around the number also holds a too-big number, reached through conj,
      // parataxis, obl, nmod or compound chains. It is also true when the number's head is a
      // large-number word in a root phrase with such a dependent. Either case keeps mixed numbers
      // in digits.
      NodePattern biggerNumbersNearby = NodePattern.or(
        N.inPhrase(NodePattern.or(
          // 5 generals and 653 privates were judged physically unfit...
          withNumberTooBigToSpellOut,
          // 865 all allied aircraft overflew territory ... 1 lost
          N.withHeadRelation("parataxis").withDependent("conj|obl", withNumberTooBigToSpellOut),
          // 0.22 laps of Daisetta and 940.2 to Sheldon
          N.withDependent("conj", possiblySkipDown("nummod|compound", withNumberTooBigToSpellOut)).noDependents("[xc]comp"),
          // part of more elaborate strike plan including 1, 2 and 4000 lb bombs
          N.withHead("conj", possiblySkipDown("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|nummod", possiblySkipDown(".*", numberTooBigToSpellOut))),
          // other excessive concern over 0.1 feets in the weight increase
          N.withDependent("obl|nmod|nummod", possiblySkipDown("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", possiblySkipDown(".*", numberTooBigToSpellOut)).withDependent("case"))
        )),

        // 01 thousand 1000 95 ...
        N.withHead(N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion").inPhrase(ROOT.and(
          possiblySkipDown("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|parataxis", withNumberTooBigToSpellOut))))
      );

      // Age-like uses: a copular predicate with no later non-conj dependents, a case-marked number
      // in a phrase under people, generation or child, "at" before an obl, or an obl under "age".
      // It is excluded through skipConjUp, so coordinated ages are covered too.
      NodePattern age = NodePattern.or(
        // They were 73
        N.withDependent("cop", N.lemma("be")).noDependents(N.afterHead().noHeadRelation("conj")),
        // 15 people,
        N.withDependent("case").inPhrase(N.withHead("nmod", N.form("people|generation|child"))),
        // at 63,
        N.withHeadRelation("obl").directlyAfter(N.form("at")),
        // It is a man of 98, under-lord of the house
        N.withHead("obl", possiblySkipDown("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", N.lemma("age")))
      );

      // Accepts 0–29, with an optional leading 1 or 2. xToY finds "N to M" with the number at
      // position 0 or 2, attached to a noun compound, a nummod noun, or a case-marked number with
      // a later nmod.
      String timePattern = "[12]?\\d";
      // 10 to 12; 12 to 10;
      NodePattern xToY = N.inFormSequence(0, 2, timePattern, "to", timePattern)
        .and(skipUp("nmod", NodePattern.or(
          N.withHead("compound", N.pos("NN").noPos("CD")), // 31 months, 29 foci
          N.withHead("nummod", N.pos("NN")), // 10 Dica Lanes
          // 10 to 12 Jennifer Aniston
          skipConjUp(withNumberLikeForm.withDependent("case").withDependent("nmod", N.afterHead()))
        )));

      // A case-marked token with a CD compound or nummod; a sibling of this kind on either side
      // satisfies the position requirement below.
      NodePattern prepWithNumericDependent = N.withDependent("case")
        .withDependent("compound|nummod", N.pos("CD")); // 18 by 50 feets ...

      // The first andOr requires a position: before the head, a conj of a CD, a dependent after
      // it, an nmod under a CD, or a case marker with a numeric sibling. The second andOr requires
      // a context: a root without measurement dependents that is not the last word, a subject or
      // object with a case-marked nmod, certain obl or nmod arrangements, or a nummod, nmod,
      // compound or conj under a non-measurement word or a number-like head. The spell-out call
      // comes after every exclusion, so the corrector is built only for surviving matches.
      return NodePattern.or(
        N.form("[0-9]{2}").and(EnglishParameters.SPELL_OUT_NUMERALS.withValue("single\\+double\\+large")),
        N.form("[0-9]").and(highlightPlusOneChar)
      )
        .markAs("Number") // it's simpler this way to check if, e.g., part of the number is already reported
        .andOr(
          N.beforeHead(),
          N.withHead("conj", N.pos("CD")), // 1 row and 99 columns ...
          N.withDependent(".*", N.afterHead()),
          N.withHead("nmod", possiblySkipDown("nummod", N.pos("CD"))),  // five days of 12 hours
          N.withDependent("case")
            .andOr(
              N.withNextSibling   (prepWithNumericDependent), // 18 by 50 feets ...
              N.withPrevSibling (prepWithNumericDependent)
            )
        )
        .andOr(
          // 1 $ seems to be expressed in dollars or percents more often
          ROOT.noDependents("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", measurements)
            .andNot(lastWord) // but 200 people: they program is 0.5 % only
            // sufficient = three weeks
            .noDependents(or(ageRelatedWords, timeRelatedWords)),
          N.withHeadRelation("nsubj|obj")
            .withDependent("nmod", N.withDependent("case")), // 3 at a pace ...
          N.withHeadRelation("obl.*|nmod")
            .andOr(
              N.directlyBefore(N.withHead("case",
                // increase 26 % over budgeted two million RESTRICTED
                N.withDependent("compound|nummod", withNumberLikeForm.andNot(N.alreadyMarkedAs("Number"))).andNot(measurements)
              )),
              // increase 10% in two months
              N.withPrevSibling(N.withHeadRelation("obl") // task time...
                .withDependent("compound|nummod", withNumberLikeForm)
                .andNot(month) // 17 | October last year => October November 19
              ),
              // 1,000 by 1,200 meters | close to 74 % weekly
              N.withDependent("advmod", N.form("above|below").afterHead()) // these are 3 observations above the dashes
            ),
          // 3 of the riders, 1 is British
          N.withHead("nummod|nmod|compound|conj", or(
            letterWord.anyPos()
              .andNot(measurements)
              .andNot(month) // June 17 John
              .andNot(Semantics.addressWord.inPhrase(N.label("LOCATION"))) // 34 John Dr, 135 Capital Hill
              .andNot(skipConjUp(N.withHead("nummod", or(measurements, enumeratedNoun.before("Number"))))) // in 2028 51 galaxies...
              .andNot(skipUp("nmod", skipUp("obl|obj|nmod", Semantics.actionWithNumbers)  // verb in between denotes a time frame
                .withDependent(".*", N.afterHead())) // reach 4 months back
              ),
            // 1 # ... project: unit 1 | number is 57 | page 57 | $1.5 billion | 100 %
            withNumberLikeForm.andOr(
              N.withHead("nummod", N.pos("NN.*")).beforeHead(), // television 1 show
              not(N.directlyAfter(N.withHeadRelation("case"))).withDependent("nmod") // a hundred thousand of things
            ).andNot(N.withHead(or(ageRelatedWords, measurements)))
              .andNot(N.withPrevSibling(timeUnits)) // lists active from January 4 to February 4 1994
              // and for other places policy recommendations for who may be less mobile in 1996 than
              // in the past have been....
              .andNot(skipUp("obl", possiblySkipDown("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", ageRelatedWords)))
          ))
        )
        .andOr(N.spaceAfter(),
          N.withNeighbor(1, PUNCT.noForm("\\+").spaceAfter()) // 12+.
            .withNeighbor(-1, not(PUNCT)),
          // A list contains 70% within 12 months and the idea
          lastToken
        )
        .andNot(EnglishParameters.SPELL_OUT_NUMERALS.withValue("single").directlyBefore(N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion")))  // 4 hundred
        .andNot(skipConjUp(age))       // 10 and 55 years
        .andNot(N.withHead("nmod", skipBack(withNumberLikeForm, or(enumeratedNoun, month))) // 1 Aug from William Wells Esq.
          .noDependents("acl", N.directlyAfterHead()))
        .andNot(N.directlyAfter(or(
          measurements, enumeratedNoun,
          // 18 / 32, 32% (flash %), 1 = 7, 4 to 2000 lbs.
          EnglishTreePatterns.anyPunct.andNot(parenthesis).noSpaceAfter(),
          // 2-foot ... , 3d-action-movie-crazy
          HYPHEN_LIKE_NODE.noSpaceAfter(),
          // 2 times , 1 of / 7,Back...
          slash,
          // 5 top hitters
          N.form("top"),
          // 1+7
          withNumberLikeForm
        )))
        // 1st amendment
        .andNot(N.directlyBefore(NodePattern.or(N.pos("CD").pos("JJ").withHeadRelation("nummod|compound"), N.pos("ORD"))))
        .andNot(N.withHeadRelation("obl|nmod").withDependent("conj|nmod", withNumberLikeForm.and(lastWord)))
        .noDependents(PUNCT.andNot(lastToken)) // 11-0.. that's a 2
        .andNot(N.withDependent("case", N.form("than")).withHead("obl", N.pos("JJR")))
        // 1, third ..
        .andNot(N.inLocalTree().and(skipConjUp(N.pos("CD").withHead("nummod|obj", N.potentialPos("NNS")).directlyAfterHead()))) // 14 great changes and 100 little ones
        .andNot(skipConjUp(enumeratedNoun))
        .andNot(N.directlyBefore(or(
          measurements, // 4+ t | 24 ¢ | 12–8
          withNumberLikeForm
        )))
        .andNot(prohibitedInSentence)
        .andNot(N.inSentenceWith(prohibitedInSentence))
        .andNot(biggerNumbersNearby)
        .andNot(xToY)
        .andNot(followedByNumberInParentheses)
        .andNot(inAllCapitalizedSentence)
        .andNot(N.directlyBefore(N.form("x"))) // 21 x 4 feets
        .and(spellOutNumber("SpellOutNumber"))
        .andOptionally(firstToken.form("[0-9]").spaceAfter() // 10. TECHNOLOGY ADVISORY
          .directlyBefore(capitalized.noPos("CD"))
          // BTW, periods in all-caps sentences are not separate tokens but rather part of abbreviations
          .correct(NodeCorrector.insertAfter(".")))
        .message(SPELL_OUT_NUMBER_MSG);
    }


    /**
     * Candidates are one- or two-digit ordinals under "single+double+large" and one-digit ordinals
     * otherwise, so spellOutOrdinalBelowHundred always covers them. A match is rejected if it is
     * an appos or advmod with a determiner, a date, part of a located address, near a larger
     * ordinal, or directly after a cardinal.
     */
    private static NodePattern spellingOutOrdinalNumbers() {
      NodePattern spellOutDouble = EnglishParameters.SPELL_OUT_NUMERALS.withValue("single\\+double\\+large");
      // Mirrors the candidate lengths: three-plus-digit ordinals count as bigger under the double
      // setting, and two-plus-digit ordinals under the others.
      NodePattern biggerOrdinal = NodePattern.or(
        N.form("\\d{3,}" + ordinalEnding).and(spellOutDouble),
        N.form("\\d{2,}" + ordinalEnding).andNot(spellOutDouble)
      );

      // note that we hope not to pick here erroneous cases with a labeling mistake such as
      // BIO is one of the 17 genes and ‘wi000093...

      NodePattern biggerNumbersNearby = NodePattern.or(
        // 3000th company, 01th company, 1000th company
        N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", biggerOrdinal),
        // 01th most common, 95th most religious
        skipConjUp(N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", N.withDependent("advmod", biggerOrdinal))),
        // 1th, 22th and
        possiblySkipDown("conj", N.withDependent("conj", biggerOrdinal)),
        // amod like 10th or 11th day
        N.inPhrase(N.withDependent("conj", possiblySkipDown("amod|advmod", biggerOrdinal)))
      );

      NodePattern dayNames = EnglishDateChecker.INSTANCE.dayOfWeek;

      // Date contexts: a month or weekday as head or dependent, a month or weekday directly before
      // the ordinal, or a month as a previous sibling. An nmod of a noun marked with "of" and a
      // number marked with "on" also count.
      NodePattern date = NodePattern.or(
        // June 12th
        N.withHead(or(month, dayNames)),
        // 1st july stomach, second October term start, 1st x, 35th ACL
        N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", or(month, dayNames, N.noLemma(".*"))), // summary 2nd october
        // 5th of May
        N.directlyAfter(or(month, dayNames)),
        // 4th Monday of November |  March 15 |
        skipUp("nmod", N.withPrevSibling(month)),
        // 12th of June
        N.withHead("nmod", N.pos("NNS?")).withDependent("case", N.form("of")),
        // 22nd of
        N.withDependent("case", N.form("on"))
      );

      return
        // have to say ordinal suffixes here twice because of potential mismatching 2nd vs 2th, 21st vs 21th, 82trd ...
        NodePattern.or(
          spellOutDouble.form("\\d\\d?" + ordinalEnding),
          not(spellOutDouble).form("\\d" + ordinalEnding)
        )
        .andNot(N.withHeadRelation("appos|advmod").withDependent("det")) // 41st the pioneer, the 29th photographic, a man 6th
        .andNot(date)
        .andNot(N.withHead(Semantics.addressWord.inPhrase(N.label("LOCATION")))) // 41st Foreman St
        .andNot(biggerNumbersNearby)
        .andNot(N.directlyAfter(N.pos("CD"))) // 82 8th
        .and(spellOutOrdinalNumber())
        .message(SPELL_OUT_NUMBER_MSG);
    }


    /**
     * A non-zero one- or two-digit number directly next to another digits-only non-year token.
     * That token is marked "AnotherNumber", the report range is extended to it, and it may receive
     * its own spell-out. A match is excluded if the number has a case marker, is linked to the
     * other number as sibling, head or dependent, or has a third number two tokens away.
     */
    private static NodePattern spellingOutRunOnNumbers() {
      // noForm("0+") below keeps "0" and "00" out.
      NodePattern numberBelowHundred = N.form("[0-9]{1,2}");
      // Passes only numbers not too big for the setting. Under "single", it also rejects numbers
      // that precede a large-number word, even across a hyphen. spellOutNumber(null) gives a
      // non-batch corrector.
      NodePattern spellOutNumberBelowThreshold = not(numberTooBigToSpellOut)
        .andNot(EnglishParameters.SPELL_OUT_NUMERALS.withValue("single").and(beforeSkipping(
          HYPHEN_LIKE_NODE, N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion"))))
        .and(spellOutNumber(null));
      NodePattern probablyRelatedNumbers = NodePattern.or(
        // 86 150
        N.withPrevSibling(possiblySkipDown("nmod", N.alreadyMarkedAs("AnotherNumber"))),
        N.withNextSibling(N.alreadyMarkedAs("AnotherNumber")),
        // 2 15-foot
        N.directlyBeforeHead().withHead(N.alreadyMarkedAs("AnotherNumber")),
        // 15 2-foot
        N.withDependent(".*", N.alreadyMarkedAs("AnotherNumber").directlyBeforeHead())
      );
      // andOptionally lets the neighbour match without being spelled out, so a pair like "7 40"
      // still reports when only the first can change.
      NodePattern anotherNumber = N.form("\\d+").andNot(DateChecker.year).markAs("AnotherNumber").andOptionally(spellOutNumberBelowThreshold);

      return numberBelowHundred.noForm("0+")
          .andOr( // adjacent to another number
            N.directlyBefore(anotherNumber),
            N.directlyAfter(anotherNumber)  // 7 40 people; 40 7 people (excluding 3 digit numbers)
          )
          .noDependents("case") // 1 out of 2... or 2 of Steinbeck's ..
          .andNot(probablyRelatedNumbers)  // 99999999 = 12345678
          .andNot(or(N.withNeighbor(2, N.form("\\d+")), // he was 6 feet 11 inches
                     N.withNeighbor(-2, N.form("\\d+")))) // 40 225_410
          .and(spellOutNumberBelowThreshold)
          .reportRangeTo("AnotherNumber")
          .message(SPELL_OUT_RUN_ON_NUMBERS_MSG);
    }


    /**
     * The form must end in "00" and have a space before it and a head. The number is excluded when
     * its head is a unit, a large-number word or a number, when its head has a numeric conj, when
     * it is a year not used as a nummod directly before its head, and when it is paired with a
     * parenthesized number. spellOutRoundNumber then enforces the 100_000 lower bound.
     */
    private static NodePattern spellingOutRoundNumbers() {
      String batchId = "SpellOutRoundNumber";
      // Plain digits match through \d+00. For grouped forms, "250,000" splits as "250," + "0" +
      // "00", and "2,000,000" as "2," + "000," + "0" + "00".
      return N.form("(\\d+|\\d{0,3},(\\d{3},)*\\d)00")
        .markAs("Number").spaceBefore()
        .withHead(N.pos(".*"))
        // exclude like 5000000 mln, 400 dollars
        .andNot(N.withHead(or(
          possiblySkipDown("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
            or(uomOrAbbr, N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion"), withNumberLikeForm)),
          // 1 kg or 1000 kb
          N.withDependent("conj", possiblySkipDown("conj", withNumberLikeForm))
        )))
        .andNot(DateChecker.year.andNot(N.withHeadRelation("nummod").directlyBeforeHead())) // 1620 Mayflower (not 1620), 1700 B.C.
        .andNot(followedByNumberInParentheses)
        .and(spellOutRoundNumber(batchId))
        .message(SPELL_OUT_LARGE_ROUND_NUMBER_MSG);
    }

}
