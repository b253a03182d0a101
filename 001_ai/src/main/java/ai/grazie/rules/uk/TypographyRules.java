/*
 * Builds the Ukrainian typography rules: a pattern rule that flags an IBAN written as one unbroken
 * run and proposes it split into four-character groups joined by non-breaking spaces, plus an
 * ASCII-approximation rule that offers the matching Unicode character.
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
   * The same text is the message passed to the IBAN matcher and the expected message in its
   * example, so the example and the reported issue stay in step.
   */
  private static final String NBSP_IBAN = "Для кращої читабельності розділіть IBAN нерозривними пробілами після кожного четвертого символу";

  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule("Typography.IBAN_FORMATTING", "Згрупуйте символи в IBAN", "IBAN традиційно записуються групами із чотирьох символів, розділених пробілами.",
        "https://en.wikipedia.org/wiki/International_Bank_Account_Number", FormattingIssues.ibanFormatting(NBSP_IBAN),
        new Example(
          "Будь ласка прийшли якомога більше грошей на IBAN <b>DE89123447624758123400</b>, дякую!!!",
          NBSP_IBAN,
          "Будь ласка прийшли якомога більше грошей на IBAN <b>DE89\u00a01234\u00a04762\u00a04758\u00a01234\u00a000</b>, дякую!!!")
      ).ignoreCrazyParses(),
      new AsciiApproximations(Language.UKRAINIAN, "Замінювати друкарські апроксимації символами Unicode",
          """
            Деякі символи Unicode важко ввести на більшості клавіатур,
            і люди часто використовують послідовності звичайних символів замість них.
            """,
          null, "Використати символ «%s»?")
    );
  }
}
