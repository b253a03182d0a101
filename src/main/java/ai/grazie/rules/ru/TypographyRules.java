/*
 * Builds the Russian typography rule set: a stress-mark rule, replacement of ASCII approximations,
 * IBAN grouping with non-breaking spaces, and the hyphen-to-dash rule from PunctuationRules. The
 * stress rule finds words with an uppercase vowel inside and skips those that look like camel-case
 * abbreviations to the tree's tagger. For the rest it suggests the lowercase vowel followed by a
 * combining acute accent.
 */
package ai.grazie.rules.ru;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.AsciiApproximations;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.Locale;

public class TypographyRules {
  /**
   * Ё is left out, so an uppercase Ё inside a word never matches the stress patterns.
   */
  private static final String accentableVowels = "аеиоуыэюя";
  static final String vowels = accentableVowels + "ё";
  private static final String STRESS_SIGN_MESSAGE = "Поставить знак ударения?";
  /**
   * Serves both as the IBAN rule's message and as the expected message in its example, so the two
   * stay identical.
   */
  private static final String NBSP_IBAN = "Для лучшей читаемости разделите IBAN неразрывными пробелами после каждого четвертого символа";

  /**
   * The stress rule is enabled in flat trees, while the IBAN rule ignores crazy parses.
   */
  static List<Rule> rules() {
    return List.of(new Rule.PatternRule("Typography.ACCENT_MARK",
      "Знак ударения", "Заменить большую гласную букву на знак ударения Unicode.",
      "https://ru.wikipedia.org/wiki/Знак_ударения",
      accentMark(),
      new Example("Это же за<b>мОк</b>",
        STRESS_SIGN_MESSAGE,
        "Это же за<b>мо\u0301к</b>")
    ).enableInFlatTrees(),
      new AsciiApproximations(Language.RUSSIAN,
        "Заменять типографские аппроксимации символами Unicode",
        "Некоторые символы Unicode трудно ввести на большинстве клавиатур,\n" +
          "и люди часто используют последовательности обычных символов вместо них.\n",
        null,
        "Использовать символ «%s»?"),
      new Rule.PatternRule("Typography.IBAN_FORMATTING",
        "Группировать символы в IBAN",
        "Номера IBAN традиционно записываются группами по четыре символа, разделенных пробелами.",
        "https://en.wikipedia.org/wiki/International_Bank_Account_Number",
        FormattingIssues.ibanFormatting(NBSP_IBAN),
        new Example("Пожалуйста, пришли как можно больше денег на IBAN <b>DE89123447624758123400</b>, большое спасибо!!!",
          NBSP_IBAN,
          "Пожалуйста, пришли как можно больше денег на IBAN <b>DE89\u00a01234\u00a04762\u00a04758\u00a01234\u00a000</b>, большое спасибо!!!")
      ).ignoreCrazyParses(),
      PunctuationRules.hyphenToDashRule()
    );
  }

  private static NodePattern accentMark() {
    String camelHumpStart = "[А-Я]?"; // optional leading capital letter
    // Requires at least one lowercase letter before the uppercase vowel, so "зАмок" matches only
    // through the first-word pattern below, which allows the vowel at index 1.
    NodePattern qualititiveAdjective = NodePattern.N.formCaseSensitive(camelHumpStart + "[а-я]+" +
      "[" + accentableVowels.toUpperCase(Locale.ROOT) + "][а-я]*");
    NodePattern firstWordAdjective = CommonPatterns.firstWord.formCaseSensitive("[А-Яа-я][а-я]*[" + accentableVowels.toUpperCase(Locale.ROOT) + "][а-я]*");
    return NodePattern.or(qualititiveAdjective, firstWordAdjective).and((node, match) -> {
      String word = node.form();
      // Words shorter than three characters are never flagged.
      if (word.length() < 3) return null;

      // Finds the first uppercase letter from index 1 on; for "замОк" it skips "з", counts "ам" as
      // 2 and adds 1, giving 3, the index of "О".
      int upperIndex = (int) word.chars().skip(1).takeWhile(c -> !Character.isUpperCase(c)).count() + 1;
      if (seemsCamelHumpAbbreviation(word, upperIndex, node.tree().treeSupport())) return null;

      // A first word like "ЗАмок" gets upperIndex 1, so an extra corrector that lowercases
      // everything after the first letter ("Замок") is attached.
      if (upperIndex == 1 && Character.isUpperCase(word.charAt(0))) {
        match = match.withCorrector(NodeCorrector.replace(node, word.charAt(0) + word.substring(1).toLowerCase(Locale.ROOT)));
      }
      // For "замОк" this gives "замо" followed by U+0301 and then "к", keeping the other letters
      // unchanged.
      String sug = word.substring(0, upperIndex) + Character.toLowerCase(word.charAt(upperIndex)) + '\u0301' + word.substring(upperIndex + 1);

      // Highlights the character before the vowel through the one after it, clipped to the word
      // end; for "замОк" this is 2..5, "мОк".
      TextRange rangeInWord = new TextRange(upperIndex - 1, Math.min(upperIndex + 2, word.length()));

      return match.withCorrector(NodeCorrector.replace(node, sug)).withReportedRange(rangeInWord.shiftRight(node.startOffset()), node.tree());
    }).message(STRESS_SIGN_MESSAGE);
  }

  private static boolean seemsCamelHumpAbbreviation(String word, int upperIndex, TreeSupport support) {
    // capital letter at the very end of the word -> not an abbreviation
    if (upperIndex == word.length() - 1) return false;

    // a known word when lowercased -> not an abbreviation
    if (support.tagToken(word.toLowerCase(Locale.ROOT)).hasPos(".*")) return false;

    // The capital is not the last letter and the lowercased word has no part of speech, so it is
    // treated as an abbreviation and not flagged.
    return true;
  }
}
