/*
 * Builds the two Ukrainian date rules: one for errors in dates given with a full date, one for
 * dates judged against the current day. Both take their pattern and a weekday example from
 * UkrainianDateChecker.INSTANCE.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.DateChecker;

import java.util.List;

class SemanticRules {
  /**
   * Unit names in the nominative, joined by pipes so the string can be dropped into a regex as an
   * alternation.
   */
  static final String timeIntervals = "секунда|хвилина|година|день|доба|тиждень|місяць|рік|сторіччя";
  /**
   * The second piece starts with a pipe, so joining it to "серпень" keeps the alternation valid.
   */
  static final String months = "січень|лютий|березень|квітень|травень|червень|липень|серпень" +
                               "|вересень|жовтень|листопад|грудень";

  /**
   * Returns an unmodifiable list. Each rule's weekday example uses the year strategy matching its
   * kind, absolute or current.
   */
  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule(
        "Semantics.ABSOLUTE_DATE_ISSUES",
        "Помилки в абсолютних датах",
        "Дати мають бути правильними, дні тижня мають відповідати датам.",
        null,
        UkrainianDateChecker.INSTANCE.absolutePattern(),
        UkrainianDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.absolute),
        new Example("Приклад неправильної дати — <b>31 квітня</b>.", "Квітень містить лише 30 днів")
      ),
      new Rule.PatternRule(
        "Semantics.RELATIVE_DATE_ISSUES",
        "Помилки у відносних датах",
        """
          Логічні помилки у припущенні, що текст написаний стосовно поточного дня:
          <ul>
          <li>Використання минулого часу з майбутніми датами,
          <li>Підоглядні згадки дат минулого року на початку нового,
          <li>Дати без явної вказівки року (імовірно, з нинішнього року) з незмінним днем тижня.
          </ul>
          """,
        null,
        UkrainianDateChecker.INSTANCE.relativePattern(),
        new Example("Ми зробили це у <b>2048 році</b>.",
                    "Дата з майбутнього не відповідає минулому часу дієслова «зробили»"),
        UkrainianDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.current)
      )
    );
  }
}
