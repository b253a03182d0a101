/*
 * Detects Ukrainian date mistakes and suggests corrections on the dependency tree, on top of the
 * shared DateChecker. absolutePattern covers checks that stand on the text alone: a weekday that
 * disagrees with its date, a day past the month's length, and five-digit years. relativePattern
 * covers checks against the current date: a future date governed by a past-tense verb, dates from
 * last year, and weekdays checked under the current-year assumption. Dates come either from
 * spelledMonthDate, whose Day/Month/Year marks extractFullDate turns into a ParsedDate, or from
 * dotted and dashed date nodes. Weekday and month names are resolved from exact forms, then lemma
 * readings, then a prefix fallback.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

class UkrainianDateChecker extends DateChecker {
  /**
   * Listed Monday first, so index + 1 is the DayOfWeek number and expected.ordinal() indexes it
   * directly (MONDAY has ordinal 0 and maps to the first entry).
   */
  private final static List<String> shortDayNames = List.of("пн", "вт", "ср", "чт", "пт", "сб", "нд");
  /**
   * Only four three-letter forms are mapped, straight to DayOfWeek numbers. Other days fall
   * through to the short names, lemmas or prefix matching.
   */
  private final static Map<String, Integer> middleDayNames = Map.of("пон", 1, "чет", 4, "суб", 6, "нед", 7);

  static final UkrainianDateChecker INSTANCE = new UkrainianDateChecker();
  /**
   * These three syntactic hints feed casesToSuggest. A root or subject relation suggests
   * nominative, an obl relation suggests genitive, and a у/в/по case dependent suggests
   * accusative.
   */
  private static final NodePattern probablyNom = Case.v_naz.posPattern.withHeadRelation("root|nsubj.*");
  private static final NodePattern probablyGen = Case.v_rod.posPattern.withHeadRelation("obl");
  private static final NodePattern probablyAcc = Case.v_zna.posPattern.withDependent("case", NodePattern.N.form("[ув]|по"));

  /**
   * Matches the abbreviation "р" with or without a dot, or any form of the lemma рік.
   */
  private static final NodePattern yearWord = NodePattern.or(NodePattern.N.form("р\\.?"), NodePattern.N.lemma("рік"));

  /**
   * Alternation of all month lemmas. genLongMonth narrows it to genitive readings, as in a
   * day-then-month date.
   */
  private final NodePattern longMonth = NodePattern.N.lemma(String.join("|", monthNames));
  private final NodePattern genLongMonth = Case.v_rod.posPattern.and(longMonth);
  /**
   * Matches three-letter month abbreviations. substring(0, 3) needs every month name to have at
   * least three characters.
   */
  private final NodePattern shortMonth = NodePattern.N.form(StreamEx.of(monthNames).map(s -> s.substring(0, 3)).joining("|"));
  /**
   * Accepts any one or two digits. Day ranges are checked later by invalidDate, not here.
   */
  private final NodePattern dayOfMonth = NodePattern.N.form("\\d\\d?");
  /**
   * A day number directly before a genitive month or month abbreviation, plus an optional Year
   * mark. extractFullDate and invalidDate read the Day, Month and Year marks back.
   */
  private final NodePattern spelledMonthDate =
    dayOfMonth.markAs("Day")
      .directlyBefore(NodePattern.or(genLongMonth, shortMonth).markAs("Month"))
      .andOptionally(NodePattern.N.withNeighbor(2, year.markAs("Year")));
  /**
   * Full day names match by lemma, while two- and three-letter abbreviations must match the form
   * exactly.
   */
  private final NodePattern dayOfWeek =
    NodePattern.or(NodePattern.N.lemma(String.join("|", dayNames)),
      NodePattern.N.form(String.join("|", shortDayNames) + "|" + String.join("|", middleDayNames.keySet())));

  private static final NodePattern pastVerb =
    NodePattern.N.pos("verb:.*past:.*").message("Дата з майбутнього не відповідає минулому часу дієслова «$_»");
  /**
   * A clause counts as past when its node is a past-tense verb or has one as its copula dependent.
   */
  private static final NodePattern pastClause = NodePattern.or(pastVerb, NodePattern.N.withDependent("cop", pastVerb));

  /**
   * Uses the Ukrainian locale with a canonical pattern that has a year and one that does not.
   */
  private UkrainianDateChecker() {
    super(Locale.forLanguageTag("uk"), "d MMMM uuuu", "d MMMM");
  }

  protected String weekdayExampleSentence(String date, String day) {
    // Changes the U+02BC apostrophe to ASCII and closes the bold tag after the date's first digit
    // run, e.g. "Сьогодні <b>day, 12</b> month."
    return "Сьогодні <b>" + day.replace("\u02bc", "'") + ", " + date.replaceFirst("(\\d+)", "$1</b>") + ".";
  }

  protected String wrongWeekdayMessage(LocalDate date, DayOfWeek day, String sentenceText,
                                       YearStrategy strategy) {
    String prefix =
      strategy == YearStrategy.current ? "Ви мали на увазі цей рік? " : "";
    return prefix + canonicalDateFormat.format(date) + " року не " + renderDay(locale, day);
  }

  NodePattern absolutePattern() {
    return NodePattern.or(wrongWeekday(YearStrategy.absolute), invalidDate(), fiveDigitYear());
  }

  NodePattern relativePattern() {
    return NodePattern.or(futureDatePastVerb(), dateFromLastYear(), wrongWeekday(YearStrategy.current));
  }

  private NodePattern dateFromLastYear() {
    // Spelled dates count only when they carry a Year, which is then included in the report; dash
    // and dotted dates always count. Dates after a weekday, and dates governed by
    // від/після/з/зі/із, are skipped.
    return NodePattern.or(spelledMonthDate.and(NodePattern.markedNodeMatches("Year", NodePattern.N.includeIntoReport())), dashDate, dottedDateNode)
      .andNot(NodePattern.N.after(dayOfWeek))
      .andNot(CommonPatterns.possiblySkipUp("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("від|після|з|зі|із"))))
      .and((node, match) -> checkDateFromLastYear(node, match, extractFullDate(node, YearStrategy.absolute),
        "Ви мали на увазі %s-й рік, що настав?"));
  }

  private NodePattern futureDatePastVerb() {
    // A "на" preposition on the date, or on the previous sibling (possibly through nmod), lets a
    // future date stand.
    NodePattern withFutureAllowingPrep = NodePattern.N.withDependent("case", NodePattern.N.form("на"));
    NodePattern allowFuture = NodePattern.or(withFutureAllowingPrep, NodePattern.N.withPrevSibling(CommonPatterns.possiblySkipDown("nmod", withFutureAllowingPrep)));
    // There are two branches: a full future date, or a bare year number with an optional preceding
    // month and an optional following year word. Either must hang off a past clause through
    // amod/nmod/nummod/obl, skipping nmod and obl levels.
    return NodePattern.or(
      NodePattern.or(spelledMonthDate, dottedDateNode).reportEverythingTouched().andNot(allowFuture)
        .and(node -> {
          ParsedDate date = extractFullDate(node, YearStrategy.absolute);
          return date != null && date.isInFuture();
        }),
      year.andOptionally(NodePattern.N.directlyAfter(longMonth.markAs("Month")))
        .andOptionally(NodePattern.N.directlyBefore(yearWord.markAs("YearWord")))
        .reportEverythingTouched()
        .and((node, match) -> {
          Node month = match.findMarkedNode("Month");
          Node yearWord = match.findMarkedNode("YearWord");
          // A bare number with neither a month nor a year word is not taken as a year. The branch
          // also yields no match if any of these nodes allows the future.
          if (month == null && yearWord == null || Stream.of(month, yearWord, node).anyMatch(allowFuture::matches)) return null;

          // Without a month, the first of January of that year is used. So a year one above the
          // current one is after now() and matches; validDate can return null, which gives no
          // match.
          LocalDate date = validDate(Integer.parseInt(node.form()), month == null ? Month.JANUARY : findMonth(month), 1);
          return date != null && date.isAfter(now()) ? match : null;
        })
    ).withHead("amod|nmod|nummod|obl", CommonPatterns.skipUp("nmod", CommonPatterns.skipUp("obl", pastClause)));
  }

  private static NodePattern fiveDigitYear() {
    // A five-digit number directly before the year word that heads it.
    return NodePattern.N.withHead("amod|nmod|nummod", yearWord).directlyBeforeHead()
      .and(fiveDigitYear("Ви мали на увазі чотиризначний рік?"));
  }

  private NodePattern wrongWeekday(YearStrategy strategy) {
    return dayOfWeek.and((weekday, match) -> {
      Node next = weekday.nextNode();
      // Skips one comma so that "day, date" is read; with no following node, nothing is reported.
      if (CommonPatterns.comma.matches(next)) next = next.nextNode();
      ParsedDate date = next == null ? null : extractFullDate(next, strategy);
      return date == null ? null : checkWeekday(weekday, match, date, strategy);
    });
  }

  protected boolean hasPastTenseAround(Node dayName) {
    // Walks every ancestor of the day name, looking for a past clause.
    return dayName.hierarchy().anyMatch(pastClause::matches);
  }

  /**
   * Tries the spelled form first and then a dotted day.month.year node. Returns null when neither
   * parses.
   */
  private @Nullable ParsedDate extractFullDate(@NotNull Node start, YearStrategy strategy) {
    NodeMatch match = spelledMonthDate.match(start);
    if (match != null) {
      return ParsedDate.fromNodes(
          match.getMarkedNode("Day"), match.getMarkedNode("Month"), match.findMarkedNode("Year"), strategy, this::findMonth);
    }
    return ParsedDate.fromDMYDotDate(start, strategy);
  }

  private NodePattern invalidDate() {
    NodePattern startDate =
      dayOfMonth.withDependent("case", NodePattern.N.form("і?з")).markAs("Start")
        .noDependents(NodePattern.or(genLongMonth, shortMonth));

    return NodePattern.or(
      spelledMonthDate.reportEverythingTouched().and((n,match) -> {
        Node year = match.findMarkedNode("Year");
        return checkInvalidDayOfMonth(match, findMonth(match.getMarkedNode("Month")), match.getMarkedNode("Day").form(),
          null, year == null ? null : year.form());
      }),
      genLongMonth.withHead(dayOfMonth.withDependent("case", NodePattern.N.form("до|по")).markAs("End")
          .andOr(NodePattern.N.withHead("amod|nmod|nummod", startDate), NodePattern.N.withPrevSibling(startDate)))
        .reportRangeTo("Start").and((node, match) -> {
          String start = match.getMarkedNode("Start").form();
          String end = match.getMarkedNode("End").form();
          // A range such as from 10 to 5 (or equal days) is reported before any length check.
          if (Integer.parseInt(start) >= Integer.parseInt(end)) {
            return match.withMessage("Дата початку має бути раніше дати кінця");
          }
          Node next = node.nextNode();
          // Takes a year only when the token right after the month is a year.
          return checkInvalidDayOfMonth(match, findMonth(node), start, end, year.matches(next) ? next.form() : null);
      })
    );
  }

  protected DayOfWeek findDayOfWeek(Node weekday) {
    // The order is: three-letter map, two-letter list, lemma readings, then prefix fallback.
    // lowForm makes the form lookups case-insensitive.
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

    // likely typos like "вівтворк"
    return DayOfWeek.of(findStarting(weekday.lowForm(), dayNames) + 1);
  }

  private Month findMonth(Node month) {
    List<String> lemmaReadings = month.lemmaReadings();
    // The first lemma reading that is a month name decides; otherwise the month is guessed from
    // the form's prefix.
    for (String reading : lemmaReadings) {
      int index = monthNames.indexOf(reading);
      if (index >= 0) {
        return Month.of(index + 1);
      }
    }

    // probably typo like "сіяня"
    return Month.of(findStarting(month.form(), monthNames) + 1);
  }

  @Override
  protected String renderDay(Locale locale, DayOfWeek day) {
    // Normalizes apostrophes in the base rendering, so messages and synthesized forms use one
    // apostrophe style.
    return UkrainianTreeSupport.normalizeApostrophes(super.renderDay(locale, day));
  }

  protected NodeCorrector weekdayCorrector(Node dayName, DayOfWeek expected) {
    // Forms of up to three characters are replaced with the two-letter abbreviation. Longer forms
    // are replaced with the inflected full name.
    return dayName.form().length() <= 3 ? NodeCorrector.replace(dayName, shortDayNames.get(expected.ordinal()))
                                        : NodeCorrector.replace(dayName, inflectedFullName(dayName, expected));
  }

  /**
   * Synthesizes the expected day name in every case both present on the written word and
   * suggested. If there is no suggestion, all present cases are used.
   */
  private List<String> inflectedFullName(Node dayName, DayOfWeek expected) {
    String base = renderDay(locale, expected);
    Set<Case> possible = casesToSuggest(dayName);
    List<Case> present = StreamEx.of(Case.values()).filter(c -> c.isPresentOn(dayName)).toList();
    List<Case> intersection = possible == null ? present : StreamEx.of(present).filter(possible::contains).toList();
    return dayName.tree().treeSupport().synthesize(
      base, base, ".*", "noun:inanim:[fm]:(" + StreamEx.of(intersection).map(Object::toString).joining("|") + ")($|:.*)");
  }

  private static @Nullable Set<Case> casesToSuggest(Node dayName) {
    // The first matching syntactic hint wins. Otherwise the cases come from agreement, and the
    // result is null when agreement gives no restriction.
    if (probablyNom.matches(dayName)) return Set.of(Case.v_naz);
    if (probablyAcc.matches(dayName)) return Set.of(Case.v_zna);
    if (probablyGen.matches(dayName)) return Set.of(Case.v_rod);

    FeatureRestriction<Case> restriction = AgreementSet.calcPossibleCases(dayName);
    return restriction == null? null : restriction.allowed();
  }

  private @Nullable NodeMatch checkInvalidDayOfMonth(NodeMatch match, Month month,
                                                     @Nullable String startDay, @Nullable String endDay, @Nullable String year) {
    // Without a year, maxLength allows February 29; with one, the leap year decides. Day 30 in
    // February gives 29 or 28, which is reported.
    int maxDays = year == null ? month.maxLength() : month.length(isLeapYear(year));
    if (startDay != null && Integer.parseInt(startDay) > maxDays || endDay != null && Integer.parseInt(endDay) > maxDays) {
      // Only February with a known year gets the message that names the year.
      if (month == Month.FEBRUARY && year != null) {
        return match.withMessage("Лютий у " + year + " році містить лише " + maxDays + " днів");
      }
      return match.withMessage(StringTools.uppercaseFirstChar(renderMonth(month)) + " містить лише " + maxDays + " днів");
    }
    return null;
  }
}
