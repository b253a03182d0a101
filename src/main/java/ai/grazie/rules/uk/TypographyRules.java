/*
 * Builds the list of Ukrainian typography rules. There are three of them in a fixed order. The
 * first checks IBAN grouping, and its example splits the account string into four-character groups
 * joined by non-breaking spaces. The second offers a Unicode symbol in place of an ASCII
 * approximation. The third is the hyphen-to-dash rule shared from PunctuationRules.
 */
package ai.grazie.rules.uk;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.AsciiApproximations;
import ai.grazie.rules.common.FormattingIssues;

import java.util.List;

public class TypographyRules {
  /**
   * This user-facing text is handed to FormattingIssues.ibanFormatting. It asks for a non-breaking
   * space after every fourth character.
   */
  private static final String NBSP_IBAN = "Для кращої читабельності розділіть IBAN нерозривними пробілами після кожного четвертого символу";

  /**
   * List.of returns an unmodifiable list. In the ASCII rule, the %s in the last argument is a
   * placeholder inside the offered message text.
   */
  static List<Rule> rules() {
    return List.of(new Rule.PatternRule(
            "Typography.IBAN_FORMATTING",
            "Згрупуйте символи в IBAN",
            "IBAN традиційно записуються групами із чотирьох символів, розділених пробілами.",
            "https://en.wikipedia.org/wiki/International_Bank_Account_Number",
            () -> FormattingIssues.ibanFormatting(NBSP_IBAN),
            new Example[]{
                new Example("Будь ласка прийшли якомога більше грошей на IBAN <b>DE89123447624758123400</b>, дякую!!!",
                  "Будь ласка прийшли якомога більше грошей на IBAN <b>DE89\u00a01234\u00a04762\u00a04758\u00a01234\u00a000</b>, дякую!!!")
            }
        ),
        new AsciiApproximations(
            Language.UKRAINIAN,
            "Замінювати друкарські апроксимації символами Unicode",
            """
          Деякі символи Unicode важко ввести на більшості клавіатур,
          і люди часто використовують послідовності звичайних символів замість них.
          """,
            null,
            "Використати символ «%s»?"
        ),
        PunctuationRules.hyphenToDashRule()
    );
  }
}
