/*
 * Finds date mistakes in parsed English sentences. It flags a weekday that does not match the date
 * after it, a day beyond the month's length or a range whose start is not before its end, a
 * five-digit year, a future date used with a past-tense verb, and a date that
 * checkDateFromLastYear objects to. Spelled, slash and dash dates are turned into a ParsedDate by
 * extractFullDate under a YearStrategy. absolutePattern groups the checks that read the year as
 * written. relativePattern groups the future-date, last-year and current-year weekday checks.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.tree.NodePattern.N;

class EnglishDateChecker extends DateChecker {
  /**
   * A day is either an ordinal with a suffix or a one- or two-digit number, e.g. "3rd" or "17".
   */
  static final NodePattern dayOfMonth = NodePattern.or(EnglishTreePatterns.ordinalWithSuffix, NodePattern.N.form("\\d\\d?"));
  static final EnglishDateChecker INSTANCE = new EnglishDateChecker();
  /**
   * For each month name the pattern allows the full name, its first three letters, and those
   * letters with a dot. September uses "sept?", so "sep", "sept" and "sept." all match.
   */
  final NodePattern month = NodePattern.N.form(StreamEx.of(monthNames).flatCollection(name -> {
    String abbreviation = name.equals("september") ? "sept?" : name.substring(0, 3);
    return List.of(name, abbreviation, abbreviation + "\\.");
  }).joining("|"));
  /**
   * Each weekday allows the full name and its two- and three-letter prefixes, e.g. "mo" and "mon".
   */
  final NodePattern dayOfWeek = NodePattern.N.form(StreamEx.of(dayNames).flatCollection(day -> List.of(day, day.substring(0, 2), day.substring(0, 3))).joining("|"));
  /**
   * The first branch is Month Day, then either an optional comma and Year, or a time and "UTC"
   * with the year as the third neighbour of the day, e.g. "Mar 5 12:00:00 UTC 2021". The second
   * branch is Day Month with an optional Year two nodes after the day. extractFullDate reads the
   * "Day", "Month" and "Year" marks.
   */
  private final NodePattern spelledMonthDate = NodePattern.or(
    month.markAs("Month").directlyBefore(dayOfMonth.markAs("Day")
      .andOptionally(CommonPatterns.beforeSkipping(comma, EnglishTreePatterns.singleYearCD.markAs("Year")))
      .andOptionally(N.directlyBefore(N.form("\\d{2}:\\d{2}:\\d{2}")
        .directlyBefore(N.formCaseSensitive("UTC")))
          .withNeighbor(3, EnglishTreePatterns.singleYearCD.markAs("Year")))),
    dayOfMonth.markAs("Day").directlyBefore(month.markAs("Month"))
      .andOptionally(N.withNeighbor(2, EnglishTreePatterns.singleYearCD.markAs("Year")))
  );
  /**
   * Two two-digit fields, then an optional four-digit year starting with 1, 2 or 3. Group 4 is the
   * year and group 3 wraps it with its slash.
   */
  private static final Pattern slashDate = Pattern.compile("([0-9][0-9])/([0-9][0-9])(/([123][0-9]{3}))?");
  static final NodePattern slashDateNode = NodePattern.N.form(slashDate.pattern());

  /**
   * A perfect verb needs a "have" auxiliary and no "will" auxiliary, so "has left" counts and
   * "will have left" does not.
   */
  private static final NodePattern perfect = N.pos("VBN").withDependent("aux", N.lemma("have")).noDependents("aux", N.lemma("will"));
  private static final NodePattern pastVerb =
    NodePattern.or(perfect, N.pos("VBD")).message("The future date disagrees with the past '$_'");

  /**
   * A copular predicate counts when its copula is past, e.g. "was late".
   */
  private static final NodePattern pastClause = NodePattern.or(
    pastVerb,
    N.withDependent("cop", pastVerb)
  );

  /**
   * These are java.time pattern strings, so the first renders a date as "March 5, 2021".
   */
  EnglishDateChecker() {
    super(Locale.ENGLISH, "MMMM d, uuuu", "MMMM d");
  }

  private Month findMonth(Node node) {
    // Month.of expects 1 to 12, so the zero-based index into monthNames is shifted by one. The
    // trailing dot of an abbreviation is removed first.
    return Month.of(1 + findStarting(trimDot(node.lowForm()), monthNames));
  }

  @NotNull
  @Override
  protected String weekdayExampleSentence(@NotNull String date, String day) {
    // Only the weekday and the date up to its first number are bold. With date "March 5, 2021" and
    // day "Friday" the result is "Today is <b>Friday, March 5</b>, 2021".
    return "Today is <b>" + day + ", " + date.replaceFirst("(\\d+)", "$1</b>");
  }

  @NotNull
  @Override
  protected String wrongWeekdayMessage(@NotNull LocalDate date, @NotNull DayOfWeek day, String sentenceText, YearStrategy strategy) {
    String prefix = strategy == YearStrategy.current ? "Did you mean the current year? " : "";
    return prefix + canonicalDateFormat.format(date) + " is not a " + fullDayFormat.format(day);
  }

  NodePattern absolutePattern() {
    return NodePattern.or(
      wrongWeekday(YearStrategy.absolute),
      invalidDate(),
      fiveDigitYear()
    );
  }

  NodePattern relativePattern() {
    return NodePattern.or(
      futureDatePastVerb(),
      dateFromLastYear(),
      wrongWeekday(YearStrategy.current)
    );
  }

  private NodePattern dateFromLastYear() {
    // The candidates are a spelled date, whose Year node is added to the report, a dash date or a
    // slash date. A candidate is skipped right after a weekday, as a copular predicate without a
    // case marker, or under "since", "from" or "after", also through compound links. The date is
    // parsed with the absolute strategy.
    return NodePattern.or(spelledMonthDate.and(NodePattern.markedNodeMatches("Year", N.includeIntoReport())), dashDate, slashDateNode)
      .andNot(N.after(dayOfWeek))
      .andNot(N.withDependent("cop").noDependents("case"))
      .andNot(CommonPatterns.possiblySkipUp("compound", N.withDependent("case", N.form("since|from|after"))))
      .and((node, match) -> checkDateFromLastYear(node, match, extractFullDate(node, YearStrategy.absolute), "Did you mean the new year %s?"));
  }

  private NodePattern futureDatePastVerb() {
    // A spelled or slash date right after "on" whose parsed date is in the future, e.g. "on March
    // 5, 2999".
    NodePattern onDateUsage = NodePattern.or(spelledMonthDate.reportEverythingTouched(), slashDateNode).directlyAfter(N.form("on"))
      .and(node -> {
        ParsedDate date = extractFullDate(node, YearStrategy.absolute);
        return date != null && date.isInFuture();
      });
    NodePattern monthYearUsage = year.andOptionally(N.directlyAfter(month.markAs("Month")))
      .reportEverythingTouched().and((node, match) -> {
        Node prevMonth = match.findMarkedNode("Month");
        // The word "in" is looked for before the month when there is one, otherwise before the
        // year, so both "in May 2999" and "in 2999" qualify.
        Node prev = prevMonth == null ? node.prevNode() : prevMonth.prevNode();
        if (prev == null || !prev.hasForm("in")) return null;

        int year = Integer.parseInt(node.form());
        // A bare year stands for January 1. "In 2999" is therefore flagged only while today is
        // before the first day of that year.
        Month month = prevMonth == null ? Month.JANUARY : findMonth(prevMonth);
        LocalDate date = validDate(year, month, 1);
        return date == null || !date.isAfter(now()) ? null : match;
      });
    // Either usage must hang, through nummod or nmod:tmod and then obl, under a past clause, e.g.
    // "We met on March 5, 2999".
    return NodePattern.or(onDateUsage, monthYearUsage)
      .and(CommonPatterns.skipUp("nummod|nmod:tmod", CommonPatterns.skipUp("obl", pastClause)));
  }

  private NodePattern fiveDigitYear() {
    return NodePattern.or(
      // "February 10932 AD"
      // "Summer 10932"
      N.withHead("nummod|nmod:tmod", NodePattern.or(
        month,
        Semantics.season,
        N.withDependent("compound", Semantics.season)
      )).afterHead(),
      // "39487 CE"
      EnglishTreePatterns.compound,
      N.withHead("nummod", N.onlyPos("NN").withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"))
    ).and(fiveDigitYear("Did you mean a year number?"));
  }

  private NodePattern wrongWeekday(YearStrategy strategy) {
    // Finds the date that follows the weekday. The weekday's head is skipped when the weekday is
    // its compound modifier, and so is one comma, e.g. "Friday, March 5, 2021".
    return dayOfWeek.and((node, match) -> {
      Node next = node.nextNode();

      // skip the head when the weekday is its compound modifier
      if (next != null && next == node.head() && node.hasHeadRelation("compound"))
        next = next.nextNode();

      if (CommonPatterns.comma.matches(next)) next = next.nextNode();
      ParsedDate fullDate = next == null ? null : extractFullDate(next, strategy);
      return fullDate == null ? null : checkWeekday(node, match, fullDate, strategy);
    });
  }

  private NodePattern invalidDate() {
    // Matches a month followed by a number marked Day, with commas allowed in between. After the
    // Day comes either a Year, or a hyphen or dash, a RangeEnd two nodes on, and a Year, e.g.
    // "February 30, 2021" or "April 10-31, 2021".
    return month.and(CommonPatterns.beforeSkipping(
      comma,
      N.form("\\d+").markAs("Day").andOr(
        CommonPatterns.beforeSkipping(comma, EnglishTreePatterns.singleYearCD.markAs("Year")),
        N.directlyBefore(
          NodePattern.or(CommonPatterns.HYPHEN_NODE, CommonPatterns.DASH_NODE)
        ).withNeighbor(2, N.form("\\d+").markAs("RangeEnd")
          .and(CommonPatterns.beforeSkipping(comma, EnglishTreePatterns.singleYearCD.markAs("Year"))))
      )
    )).reportEverythingTouched().and((monthNode, match) -> {
      Node endNode = match.findMarkedNode("RangeEnd");
      String start = match.getMarkedNode("Day").form();
      String end = endNode == null ? null : endNode.form();
      // The order check runs before the length check, so "March 20-5, 2021" gets the ordering
      // message although both days exist.
      if (end != null && Integer.parseInt(start) >= Integer.parseInt(end))
        return match.withMessage("The starting date should be before the ending date");

      Month month = findMonth(monthNode);
      String year = match.getMarkedNode("Year").form();
      // Both branches mark a Year, so getMarkedNode finds one. Month.length gives February 29 days
      // in a leap year and 28 otherwise; other months ignore the flag.
      int maxDays = month.length(isLeapYear(year));
      // The start and any range end must both fit. "April 31, 2021" fails with maxDays 30.
      if (Integer.parseInt(start) <= maxDays && (end == null || Integer.parseInt(end) <= maxDays)) return null;

      // Only February's message names the year, since its length depends on it.
      return month == Month.FEBRUARY
        ? match.withMessage("February " + year + " has only " + maxDays + " days")
        : match.withMessage(renderMonth(month) + " has only " + maxDays + " days");
    });
  }

  @Nullable
  private ParsedDate extractFullDate(@NotNull Node start, YearStrategy strategy) {
    // The spelled form is tried first, then the slash form, then the dash form, and only the
    // absolute strategy reaches the dash form.
    NodeMatch spelled = spelledMonthDate.match(start);
    if (spelled != null) {
      Node dayNode = spelled.getMarkedNode("Day");
      Node monthNode = spelled.getMarkedNode("Month");
      Node yearNode = spelled.findMarkedNode("Year");
      Integer year = strategy.nodeYear(yearNode);
      Month month = findMonth(monthNode);
      // The day range covers only the digits. For "3rd" it is one character long, over the "3".
      return year == null || month == null ? null
        : new ParsedDate(start.tree(), TextRange.fromLength(dayNode.startOffset(), trimOrdinalSuffix(dayNode.lowForm())),
          monthNode.textRange(), yearNode == null ? null : yearNode.textRange(), month, year);
    }

    Matcher matcher = slashDate.matcher(start.form());
    if (matcher.matches()) {
      // start(4) is -1 when the optional year did not match. The group offsets are relative to the
      // token, so they are shifted by its start offset. For "03/15" at offset 10 the fields are
      // 10–12 and 13–15.
      int yearStart = matcher.start(4);
      return ParsedDate.fromAmbiguousDate(start.tree(),
        new TextRange(matcher.start(1), matcher.end(1)).shiftRight(start.startOffset()),
        new TextRange(matcher.start(2), matcher.end(2)).shiftRight(start.startOffset()),
        yearStart < 0 ? null : new TextRange(yearStart, matcher.end(4)).shiftRight(start.startOffset()),
        strategy);
    }

    if (dashDate.matches(start) && strategy == YearStrategy.absolute) {
      // The start node gives the year range, and its second and fourth neighbours give the two
      // fields, in the same order the slash branch passes them.
      return ParsedDate.fromAmbiguousDate(start.tree(),
        start.neighbor(2).textRange(), start.neighbor(4).textRange(), start.textRange(), strategy);
    }
    return null;
  }

  private static int trimOrdinalSuffix(String ordinal) {
    // Counts every digit in the form, e.g. "21st" gives 2. Callers use the count as a length from
    // the start of the form.
    return (int) ordinal.chars().filter(Character::isDigit).count();
  }

  @Override
  protected NodeCorrector monthDayCorrector(ParsedDate date, int dayOfMonth) {
    TextRange range = date.dayOfMonth();
    Node node = date.tree().findNodeAt(range.start());
    // Only a day written with a suffix is replaced as a whole token, so the suffix fits the new
    // number. A plain number falls back to the base corrector.
    if (EnglishDateChecker.dayOfMonth.matches(node) && trimOrdinalSuffix(node.form()) < node.form().length()) {
      return NodeCorrector.replace(node, dayOfMonth + SpellingRules.expectedSuffix(dayOfMonth));
    }
    return super.monthDayCorrector(date, dayOfMonth);
  }

  @Override
  protected boolean hasPastTenseAround(@NotNull Node dayName) {
    // Past tense anywhere in the weekday's hierarchy counts.
    return dayName.hierarchy().anyMatch(pastClause::matches);
  }
}
