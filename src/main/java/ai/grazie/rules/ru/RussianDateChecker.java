/*
 * Finds date errors in Russian text over a dependency parse tree. Node patterns recognise a day
 * number before a month, given as a genitive full name or a three-letter form, with an optional
 * year; they also recognise dotted or dashed dates and weekday names. absolutePattern flags
 * weekday/date mismatches, impossible days of month and five-digit years. relativePattern depends
 * on the current date and flags future dates under a past-tense verb, dates that look like last
 * year, and weekday mismatches with the year taken as current. Lambdas parse matched nodes through
 * extractFullDate and findMonth and return a match with a message, or null when nothing is wrong.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.tree.NodePattern.N;

@SuppressWarnings("HardcodedFileSeparator")
class RussianDateChecker extends DateChecker {
  /**
   * The position in this list follows DayOfWeek order: findDayOfWeek maps index i to
   * DayOfWeek.of(i + 1), and weekdayCorrector reads it with expected.ordinal().
   */
  private static final List<String> shortDayNames = List.of("пн", "вт", "ср", "чт", "пт", "сб", "вс");
  /**
   * Values are ISO day numbers (1 is Monday, 7 is Sunday) passed straight to DayOfWeek.of, so
   * "пят" and "птн" both resolve to Friday.
   */
  private static final Map<String, Integer> middleDayNames = Map.of(
    "пон", 1, "чет", 4, "пят", 5, "птн", 5, "суб", 6, "вос", 7
  );

  /**
   * Single shared instance; the constructor is private.
   */
  final static RussianDateChecker INSTANCE = new RussianDateChecker();

  private final NodePattern longMonth = N.lemma(String.join("|", monthNames));
  private final NodePattern genLongMonth = Case.R.posPattern.and(longMonth);
  /**
   * The first three characters of each monthNames entry, joined into one alternation of word
   * forms.
   */
  private final NodePattern shortMonth = N.form(StreamEx.of(monthNames).map(s -> s.substring(0, 3)).joining("|"));
  /**
   * Accepts any one or two digits, including out-of-range values such as 45;
   * checkInvalidDayOfMonth enforces real month lengths later.
   */
  private final NodePattern dayOfMonth = N.form("\\d\\d?");
  /**
   * Marks Day, Month and optionally Year; extractFullDate and invalidDate read those marks, and
   * Year may be absent.
   */
  private final NodePattern spelledMonthDate = dayOfMonth.markAs("Day")
                                                         .directlyBefore(NodePattern.or(genLongMonth, shortMonth).markAs("Month"))
                                                         .andOptionally(N.withNeighbor(2, year.markAs("Year")));
  private final NodePattern dayOfWeek = NodePattern.or(
    N.lemma(String.join("|", dayNames)),
    N.form(String.join("|", shortDayNames) + "|" + String.join("|", middleDayNames.keySet()))
  );
  /**
   * A nominative word that is the root or a subject; casesToSuggest then offers only the
   * nominative.
   */
  private static final NodePattern probablyNom = Case.Nom.posPattern.withHeadRelation("root|nsubj.*");
  /**
   * An accusative word governed by "в", "во" or "по", as in a date phrase naming a day.
   */
  private static final NodePattern probablyAcc = Case.V.posPattern.withDependent("case", N.form("во?|по"));
  private static final NodePattern yearWord = NodePattern.or(N.form("г\\.?"), N.lemma("год"));

  /**
   * "$_" in the message is filled with the matched verb form.
   */
  private static final NodePattern pastVerb = N.pos("VB:Past:.*").message("Дата из будущего не соответствует прошедшему времени глагола «$_»");
  /**
   * Matches either the past-tense verb itself or a nominal predicate whose copula is past tense.
   */
  private static final NodePattern pastClause = NodePattern.or(pastVerb, N.withDependent("cop", pastVerb));

  private RussianDateChecker() {
    // Passes the locale and two date formats, one with the year and one without.
    super(Locale.forLanguageTag("ru"), "d MMMM uuuu", "d MMMM");
  }

  @Override
  protected String weekdayExampleSentence(String date, String day) {
    // Bold opens before the day name and closes after the first run of digits in the date, so only
    // the weekday and the day number are highlighted.
    return "Сегодня <b>" + day + ", " + date.replaceFirst("(\\d+)", "$1</b>") + ".";
  }

  @Override
  protected String wrongWeekdayMessage(LocalDate date, DayOfWeek day, String sentenceText, YearStrategy strategy) {
    // The hint about the current year is added only when the year was not written and was assumed.
    var prefix = strategy == YearStrategy.current ? "Вы имели в виду нынешний год? " : "";
    return prefix + canonicalDateFormat.format(date) + " года не " + fullDayFormat.format(day);
  }

  NodePattern absolutePattern() {
    return NodePattern.or(
      wrongWeekday(YearStrategy.absolute),
      invalidDate(),
      fiveDigitYear()
    );
  }

  NodePattern relativePattern() {
    return NodePattern.or(futureDatePastVerb(), dateFromLastYear(), wrongWeekday(YearStrategy.current));
  }

  private NodePattern dateFromLastYear() {
    // For spelled dates the year must be included in the report. Dates right after a weekday are
    // left to wrongWeekday, and dates introduced by "с", "от" or "после" are skipped. Surviving
    // dates go to checkDateFromLastYear with the ordinal-year message.
    return NodePattern.or(
                             spelledMonthDate.and(NodePattern.markedNodeMatches("Year", N.includeIntoReport())),
                             dashDate,
                             dottedDateNode
                           )
                           .andNot(N.after(dayOfWeek))
                           .andNot(CommonPatterns.possiblySkipUp("nmod", N.withDependent("case", N.form("с|от|после"))))
                           .and((e, context) ->
                                  checkDateFromLastYear(
                                    e, context,
                                    extractFullDate(e, YearStrategy.absolute),
                                    "Вы имели в виду наступивший %s-й год?"
                                  )
                           );
  }

  private NodePattern futureDatePastVerb() {
    // The preposition "на" marks a target date, so a future date is acceptable there.
    var allowFuture = N.withDependent("case", N.form("на"));
    return NodePattern.or(
             NodePattern.or(spelledMonthDate, dottedDateNode)
                             .reportEverythingTouched()
                             .andNot(allowFuture)
                             .andNot(N.withPrevSibling(CommonPatterns.possiblySkipDown("nmod", allowFuture)))
                             .and(e -> {
                               // A null date means the nodes did not parse as a full date, and the
                               // alternative does not match.
                               var date = extractFullDate(e, YearStrategy.absolute);
                               return date != null && date.isInFuture();
                             }),
             year.andOptionally(N.directlyAfter(longMonth.markAs("Month")))
                 .andOptionally(N.directlyBefore(yearWord.markAs("YearWord")))
                 .reportEverythingTouched()
                 .and((e, context) -> {
                   // This branch handles a bare year, optionally with a month before it and
                   // "г."/"год" after it.
                   var month = context.findMarkedNode("Month");
                   var yearWord = context.findMarkedNode("YearWord");
                   // A lone number with neither a month nor a year word is not treated as a year.
                   if (month == null && yearWord == null) return null;
                   if (StreamEx.of(month, yearWord, e).anyMatch(allowFuture::matches)) return null;
                   // The year is compared as the first day of its month, or of January when no
                   // month is given, so a year counts as future only once that day is after now().
                   var date = validDate(Integer.parseInt(e.form()), month == null ? Month.JANUARY : findMonth(month), 1);
                   return date != null && date.isAfter(now()) ? context : null;
                 })
           )
           .withHead("amod|nmod|nummod|obl", CommonPatterns.skipUp("obl", pastClause));
  }

  private static NodePattern fiveDigitYear() {
    // A number that depends on a year word and stands directly before it is checked for having
    // five digits.
    return N.withHead("amod|nmod|nummod", yearWord)
            .directlyBeforeHead()
            .and(fiveDigitYear("Вы имели в виду четырёхзначный год?"));
  }

  private NodePattern wrongWeekday(YearStrategy strategy) {
    return dayOfWeek.and((weekday, context) -> {
      // One comma between the weekday and the date is allowed, as in "вторник, 5 марта".
      var next = weekday.nextNode();
      if (CommonPatterns.comma.matches(next)) next = next.nextNode();
      var date = next == null ? null : extractFullDate(next, strategy);
      return date == null ? null : checkWeekday(weekday, context, date, strategy);
    });
  }

  @Nullable
  private ParsedDate extractFullDate(@NotNull Node start, YearStrategy strategy) {
    // The spelled form is tried first and falls back to a day.month.year dotted date; Day and
    // Month always exist in a spelled match, but Year may be null.
    var match = spelledMonthDate.match(start);
    if (match != null) {
      return ParsedDate.fromNodes(
        match.getMarkedNode("Day"),
        match.getMarkedNode("Month"), match.findMarkedNode("Year"),
        strategy, this::findMonth
      );
    }

    return ParsedDate.fromDMYDotDate(start, strategy);
  }

  private NodePattern invalidDate() {
    return NodePattern.or(
      spelledMonthDate.reportEverythingTouched().and((e, context) -> {
        var year = context.findMarkedNode("Year");
        return checkInvalidDayOfMonth(context, findMonth(context.getMarkedNode("Month")), context.getMarkedNode("Day").form(), null, year == null ? null : year.form());
      }),
      genLongMonth.withHead("flat", dayOfMonth.withDependent("case", N.form("до|по")).markAs("End").withHead("amod|nmod|nummod", dayOfMonth.withDependent("case", N.form("со?")).markAs("Start").noDependents(NodePattern.or(genLongMonth, shortMonth))))
                  .reportRangeTo("Start")
                  .and((e, context) -> {
                    var start = context.getMarkedNode("Start").form();
                    var end = context.getMarkedNode("End").form();
                    // Reversed or equal endpoints, such as "с 10 по 5", are reported before any
                    // month-length check.
                    if (Integer.parseInt(start) >= Integer.parseInt(end)) {
                      return context.withMessage("Дата начала должна быть раньше даты конца");
                    }

                    // A year is taken only from the token right after the month.
                    var next = e.nextNode();
                    return checkInvalidDayOfMonth(context, findMonth(e), start, end, year.matches(next) ? next.form() : null);
                  })
    );
  }

  @Override
  protected DayOfWeek findDayOfWeek(Node weekday) {
    // Lookup order is the three-letter abbreviations, then the two-letter ones, then lemma
    // readings, and finally a prefix search over dayNames.
    Integer middle = middleDayNames.get(weekday.lowForm());
    if (middle != null) {
      return DayOfWeek.of(middle);
    }

    int shortIndex = shortDayNames.indexOf(weekday.lowForm());
    if (shortIndex >= 0) {
      return DayOfWeek.of(shortIndex + 1);
    }

    for (String lemma : weekday.lemmaReadings()) {
      int index = dayNames.indexOf(lemma);
      if (index >= 0) {
        return DayOfWeek.of(index + 1);
      }
    }

    return DayOfWeek.of(findStarting(weekday.lowForm(), dayNames) + 1);
  }

  private Month findMonth(Node month) {
    // Lemma readings are tried first; the fallback searches by the raw form, which covers the
    // three-letter month forms that shortMonth accepts.
    for (String reading : month.lemmaReadings()) {
      int index = monthNames.indexOf(reading);
      if (index >= 0) {
        return Month.of(index + 1);
      }
    }

    return Month.of(findStarting(month.form(), monthNames) + 1);
  }

  @Override
  protected NodeCorrector weekdayCorrector(Node dayName, DayOfWeek expected) {
    Node prep = AgreementSet.findPreposition(dayName);

    // "во вторник" but "в среду": adjust the preposition right before the day name
    NodeCorrector fixPrep =
      prep != null && prep == dayName.prevNode()
      ? prep.hasForm("[вкс]о") && expected != DayOfWeek.TUESDAY
        ? NodeCorrector.replace(prep, prep.form().substring(0, 1))
        : prep.hasForm("[вкс]") && expected == DayOfWeek.TUESDAY
          ? NodeCorrector.replace(prep, prep.form() + "о")
          : null
      : null;

    NodeCorrector fixDay;
    // Forms of three characters or fewer, including "пон" or "пт", are treated as abbreviations
    // and replaced with the two-letter one; longer forms get an inflected full name.
    if (dayName.form().length() <= 3) {
      fixDay = NodeCorrector.replace(dayName, shortDayNames.get(expected.ordinal()));
    } else {
      fixDay = NodeCorrector.replace(dayName, inflectedFullName(dayName, expected, prep));
    }

    return fixDay.join(fixPrep);
  }

  private List<String> inflectedFullName(Node dayName, DayOfWeek expected, @Nullable Node prep) {
    // The nominative standalone weekday name in the checker's locale, used as the lemma for
    // synthesis.
    var base = expected.getDisplayName(TextStyle.FULL_STANDALONE, locale);
    var possible = casesToSuggest(dayName, prep);
    var present = StreamEx.of(Case.values()).filter(c -> c.isPresentOn(dayName)).toList();
    // With no case constraint from context, every case the word already carries is kept; otherwise
    // only cases that are both present and allowed.
    var intersection = possible == null ? present : StreamEx.of(present).filter(possible::contains).toList();
    // The tag regex asks for singular forms in one of the chosen cases.
    return dayName.tree().treeSupport().synthesize(base, base, ".*", ".*Sin.*:(" + StreamEx.of(intersection).map(Case::toString).joining("|") + ")($|:.*)");
  }

  @Nullable
  private static Set<Case> casesToSuggest(Node dayName, @Nullable Node prep) {
    // Clear subject or accusative-object contexts take precedence over the preposition or
    // structure analysis.
    if (probablyNom.matches(dayName)) return Set.of(Case.Nom);
    if (probablyAcc.matches(dayName)) return Set.of(Case.V);

    var structure = AgreementSet.calcStructureOrPrepositionCases(prep, dayName);
    return structure == null ? null : structure.allowed();
  }

  @Nullable
  private NodeMatch checkInvalidDayOfMonth(NodeMatch context, Month month, @Nullable String startDay, @Nullable String endDay, @Nullable String year) {
    // Without a year the longest month length is used, so "29 февраля" passes and "30 февраля"
    // fails; with a year, February uses the leap-year rule.
    int maxDays = year == null ? month.maxLength() : month.length(isLeapYear(year));
    // In a range, either endpoint exceeding the month length triggers the message.
    if (startDay != null && Integer.parseInt(startDay) > maxDays || endDay != null && Integer.parseInt(endDay) > maxDays) {
      if (month == Month.FEBRUARY && year != null) {
        return context.withMessage("Февраль в " + year + " году содержит только " + maxDays + " дней");
      }
      return context.withMessage(StringTools.uppercaseFirstChar(renderMonth(month)) + " содержит только " + maxDays + " дней");
    }
    return null;
  }

  @Override
  protected boolean hasPastTenseAround(Node dayName) {
    // True when any node in the day name's hierarchy is a past-tense verb or has a past-tense
    // copula.
    return dayName.hierarchy().anyMatch(pastClause::matches);
  }
}
