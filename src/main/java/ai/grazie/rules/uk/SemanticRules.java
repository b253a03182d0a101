/*
 * Builds two Ukrainian-language date-checking rules, both backed by the shared
 * UkrainianDateChecker instance. The absolute rule uses that checker's absolute pattern and an
 * absolute-year weekday example. The relative rule uses its relative pattern and a current-year
 * weekday example. Each pattern is passed as a lambda, so no pattern is built while rules() runs.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.DateChecker;

import java.util.List;

class SemanticRules {
    /**
     * Pipe-separated Ukrainian time-unit nouns in base form, from second up to century, ready to
     * splice into an alternation.
     */
    static final String timeIntervals = "секунда|хвилина|година|день|доба|тиждень|місяць|рік|сторіччя";
    /**
     * Pipe-separated Ukrainian month names in nominative form, January through December in
     * calendar order.
     */
    static final String months = "січень|лютий|березень|квітень|травень|червень|липень|серпень|вересень|жовтень|листопад|грудень";

    /**
     * Each call creates fresh Rule and Example objects and returns them in an unmodifiable list.
     */
    static List<Rule> rules() {
        // The absolute-date rule comes first, followed by the relative-date rule.
        return List.of(
                new Rule.PatternRule("Semantics.ABSOLUTE_DATE_ISSUES", "Помилки в абсолютних датах",
                        "Дати мають бути правильними, дні тижня мають відповідати датам.", null,
                        () -> UkrainianDateChecker.INSTANCE.absolutePattern(),
                        new Example[]{
                                UkrainianDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.absolute),
                                new Example("Приклад неправильної дати — <b>31 квітня</b>.", new String[0])
                        }),
                new Rule.PatternRule("Semantics.RELATIVE_DATE_ISSUES", "Помилки у відносних датах",
                        """
                                Логічні помилки у припущенні, що текст написаний стосовно поточного дня:
                                <ul>
                                <li>Використання минулого часу з майбутніми датами,
                                <li>Потенційно помилкові згадки про дати минулого року на початку нового року,
                                <li>Дати без явної вказівки року (імовірно, з нинішнього року) з незмінним днем тижня.
                                </ul>
                                """, null,
                        () -> UkrainianDateChecker.INSTANCE.relativePattern(),
                        new Example[]{
                                new Example("Ми зробили це у <b>2048 році</b>.", new String[0]),
                                UkrainianDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.current)
                        })
        );
    }
}
