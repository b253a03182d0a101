/*
 * Finds date errors in German sentences parsed into dependency trees: weekdays that don't fit the
 * date, days past a month's length, ranges whose start day is not before the end day, five-digit
 * years, and future dates tied to a past-tense verb, plus dates handed to the inherited last-year
 * check. Each check is a NodePattern, usually finished by a NodeMatcher lambda that turns the
 * marked nodes into a date through extractFullDate or findMonth and returns a match with a
 * message, or null. absolutePattern groups the checks that need no current date, and
 * relativePattern groups those that compare with now(). A single INSTANCE is shared, and the
 * static month pattern is built from its month names.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GermanDateChecker extends DateChecker {
  /**
   * Allows one to three digits, so a form like "123" passes here; whether the day fits the month
   * is decided later in checkInvalidDayOfMonth.
   */
  private static final NodePattern dayOfMonth = NodePattern.N.form("\\d{1,3}");
  /**
   * Static fields initialise in textual order. This line must follow dayOfMonth, because the
   * constructor's instance initialisers read it. It must also precede monthName, which reads
   * INSTANCE.monthNames and would otherwise throw a NullPointerException.
   */
  static final GermanDateChecker INSTANCE = new GermanDateChecker();

  /**
   * Full month names plus the variant forms jänner and feber, each with an optional "s" or "es"
   * ending, e.g. "märzes".
   */
  static final NodePattern monthName = NodePattern.N.form("(" + String.join("|", INSTANCE.monthNames) + "|jänner|feber)(e?s)?");
  static final NodePattern numDotMonth = monthName.inFormSequence(2, "\\d\\d?", "\\.", ".*");

  /**
   * Each name together with its first three letters, e.g. "september" and "sep", "jänner" and
   * "jän"; findMonth maps any of these back to a Month.
   */
  final NodePattern longOrShortMonthName =
    NodePattern.N.form(StreamEx.of(monthNames).append("jänner", "feber")
      .flatMap(s -> Stream.of(s, s.substring(0, 3)))
      .toSet());
  /**
   * Matches a day number followed with no space by a dot, e.g. "3. März", with the month two nodes
   * on and an optional year after another dot. It marks Day, Month and Year, which extractFullDate
   * and invalidDate read.
   */
  private final NodePattern spelledMonthDate =
    dayOfMonth
      .markAs("Day")
      .noSpaceAfter()
      .directlyBefore(CommonPatterns.dot)
      .withNeighbor(2, longOrShortMonthName.markAs("Month").andOptionally(
        CommonPatterns.beforeSkipping(CommonPatterns.dot, year.markAs("Year"))));
  /**
   * Each weekday name plus its two-letter abbreviation, e.g. "montag" and "mo", joined into one
   * regex together with "sonnabend".
   */
  private final NodePattern dayOfWeek =
    NodePattern.N.form(StreamEx.of(dayNames).flatMap(s -> Stream.of(s, s.substring(0, 2))).joining("|") + "|sonnabend");

  private static final String FUTURE_DATE_PAST_VERB_MSG = "Zukünftiges Datum stimmt mit dem vergangenen „$Verb“ nicht überein";

  /**
   * A participle or infinitive counts as perfect only with a haben/sein auxiliary or copula and no
   * werden auxiliary, so a future perfect like "wird gekommen sein" is not treated as past.
   */
  private static final NodePattern perfect = NodePattern.or(
    NodePattern.N.pos(".*PA2.*"),
    GermanTreePatterns.infinitive)
    .markAs("Verb")
    .withDependent("cop|aux.*", NodePattern.N.lemma("haben|sein"))
    .noDependents("aux", NodePattern.N.lemma("werden"));
  private static final NodePattern imperfect =
    NodePattern.N.pos("VER.*PRT.*").markAs("Verb");
  private static final NodePattern pastVerb = NodePattern.or(perfect, imperfect);

  /**
   * A clause is past if its verb is past, if it has a preterite copula such as "war", or if it has
   * no copula or auxiliary and is the xcomp of a past verb.
   */
  private static final NodePattern pastClause = NodePattern.or(
    pastVerb,
    NodePattern.N.withDependent("cop", imperfect),
    NodePattern.N.noDependents("cop|aux.*").withHead("xcomp", pastVerb)
  );

  private GermanDateChecker() {
    super(Locale.GERMAN, "d. MMMM uuuu", "d. MMMM");
  }

  protected DayOfWeek findDayOfWeek(Node weekday) {
    String form = weekday.lowForm();
    // The +1 turns the position found in dayNames into DayOfWeek's 1-based numbering, where 1 is
    // Monday; trimDot lets an abbreviation like "mo." resolve.
    return form.equals("sonnabend") ? DayOfWeek.SATURDAY : DayOfWeek.of(findStarting(trimDot(form), dayNames) + 1);
  }

  private Month findMonth(Node node) {
    String form = node.lowForm();
    // startsWith("jän") covers both "jänner" and its abbreviation "jän"; "feber" is compared only
    // as a whole word.
    return form.startsWith("jän") ? Month.JANUARY : form.equals("feber") ? Month.FEBRUARY : Month.of(findStarting(trimDot(form), monthNames) + 1);
  }

  protected String weekdayExampleSentence(String date, String day) {
    // For date "3. März" and day "Montag", this gives "Heute ist <b>Montag, 3</b>. März", because
    // the bold tag closes after the first run of digits.
    return "Heute ist <b>" + day + ", " + date.replaceFirst("(\\d+)", "$1</b>");
  }

  protected String wrongWeekdayMessage(LocalDate date, DayOfWeek day, String sentenceText, YearStrategy strategy) {
    // Puts a non-breaking space after each ". " so that "3. März" is not split across lines.
    String dateStr = canonicalDateFormat.format(date).replaceAll("\\. ", ".\u00A0");
    // Reuses the writer's own variant spelling in the suggested date.
    if (sentenceText.toLowerCase(locale).contains("jänner")) dateStr = dateStr.replace("Januar", "Jänner");
    if (sentenceText.toLowerCase(locale).contains("feber")) dateStr = dateStr.replace("Februar", "Feber");

    String dayStr = sentenceText.toLowerCase(locale).contains("sonnabend") ? "Sonnabend" : fullDayFormat.format(day);
    // The current strategy fills in the year that the text left out, so the message asks whether
    // this year was meant.
    String prefix = strategy == YearStrategy.current ? "Meinten Sie dieses Jahr? " : "";
    return prefix + "Der " + dateStr + " ist kein " + dayStr;
  }

  NodePattern absolutePattern() {
    return NodePattern.or(wrongWeekday(YearStrategy.absolute), invalidDate(), fiveDigitYear());
  }

  NodePattern relativePattern() {
    return NodePattern.or(futureDatePastVerb(), dateFromLastYear(), wrongWeekday(YearStrategy.current));
  }

  private NodePattern dateFromLastYear() {
    // Dates after seit, nach, von or vom, and dates directly after a weekday name, are excluded
    // before the last-year check runs.
    return NodePattern.or(spelledMonthDate.and(NodePattern.markedNodeMatches("Year", NodePattern.N.includeIntoReport())),
                          dashDate,
                          dottedDateNode)
      .andNot(CommonPatterns.possiblySkipUp("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("seit|nach|vo[nm]"))))
      .andNot(NodePattern.N.after(dayOfWeek))
      .and((NodeMatcher) (node, match) -> checkDateFromLastYear(node, match, extractFullDate(node, YearStrategy.absolute), "Meinten Sie das neue Jahr %s?"));
  }

  private NodePattern futureDatePastVerb() {
    // Prepositions such as auf, zu, zum, zur and für point forward in time, so a future date with
    // them is not reported.
    NodePattern allowFuture = NodePattern.N.withDependent("case", NodePattern.N.form("auf|zu[mr]?|f(ü|ue)r"));
    // The first branch covers complete dates found to be in the future. The second covers a bare
    // year, optionally preceded by a month name, that has an "in" or "im" case dependent.
    return NodePattern.or(
      NodePattern.or(
        spelledMonthDate.reportEverythingTouched().andNot(NodePattern.markedNodeMatches("Month", allowFuture)),
        dottedDateNode.andNot(allowFuture)
      ).and((Predicate<Node>)node -> {
        ParsedDate date = extractFullDate(node, YearStrategy.absolute);
        return date != null && date.isInFuture();
      }),
      year.andOptionally(CommonPatterns.afterSkipping(CommonPatterns.dot, longOrShortMonthName.markAs("Month")))
        .reportEverythingTouched()
        .andOr(NodePattern.markedNodeMatches("Month", NodePattern.N.withDependent("case", NodePattern.N.form("i[nm]"))),
               NodePattern.N.withDependent("case", NodePattern.N.form("i[nm]")))
        .and((NodeMatcher) (node, match) -> {
          Node month = match.findMarkedNode("Month");
          if (allowFuture.matches(node) || allowFuture.matches(month)) return null;
          // A bare year counts as January 1 and a year with a month counts as the first of that
          // month; e.g. "im Mai" with a later year gives May 1 of that year, reported only if it
          // lies after now().
          LocalDate date = validDate(Integer.parseInt(node.form()), month == null ? Month.JANUARY : findMonth(month), 1);
          return date != null && date.isAfter(now()) ? match : null;
        })
    ).and(CommonPatterns.skipUp("amod|flat|nmod|nummod|compound",
          CommonPatterns.skipUp("obl", pastClause)))
      .message(FUTURE_DATE_PAST_VERB_MSG);
  }

  private NodePattern fiveDigitYear() {
    // Reports a five-digit number that follows a month name or a season it attaches to as appos or
    // nmod.
    return NodePattern.N
      .withHead("appos|nmod", NodePattern.or(longOrShortMonthName, SemanticRules.seasoned)).afterHead()
      .and(fiveDigitYear("Meinen Sie eine Jahreszahl?"));
  }

  private NodePattern wrongWeekday(YearStrategy strategy) {
    return dayOfWeek.and((NodeMatcher) (weekday, match) -> {
      // Skips an optional dot, comma and "den" in that order, so "Mo., den 3. März" reaches "3"
      // before the date is parsed.
      Node next = weekday.nextNode();
      if (CommonPatterns.dot.matches(next)) {
        next = next.nextNode();
      }
      if (CommonPatterns.comma.matches(next)) {
        next = next.nextNode();
      }
      if (next != null && next.hasForm("den")) {
        next = next.nextNode(); // "Montag, den 3.8."
      }
      ParsedDate date = next == null ? null : extractFullDate(next, strategy);
      return date == null ? null : checkWeekday(weekday, match, date, strategy);
    });
  }

  private NodePattern invalidDate() {
    // Start and End mark the day numbers right after "vom", "bis" or "am", e.g. Start 3 and End 5
    // in "vom 3. bis 5. März".
    NodePattern vom = NodePattern.N.withDependent("case", NodePattern.N.form("vo[nm]").directlyBefore(dayOfMonth.markAs("Start")));
    NodePattern bis = NodePattern.N.withDependent("case", NodePattern.N.form("bis").directlyBefore(dayOfMonth.markAs("End")));
    NodePattern am = NodePattern.N.withDependent("case", NodePattern.N.form("am").directlyBefore(dayOfMonth.markAs("Start")));

    return NodePattern.or(
      longOrShortMonthName
        .markAs("Month")
        .andOr(
          vom.and(dayOfMonth).withDependent("nmod", bis),
          bis.withPrevSibling(vom.andNot(longOrShortMonthName)),
          vom,
          bis,
          am
        )
        .withDependent("case", NodePattern.N.reportRangeTo("Month"))
        .and((NodeMatcher) (node, match) -> {
          Node start = match.findMarkedNode("Start");
          Node end = match.findMarkedNode("End");
          Node year = match.findMarkedNode("Year");
          // Equal days count as wrong too: "vom 5. bis 3. März" gives 5 >= 3 and is reported, and
          // so would "vom 5. bis 5.".
          if (start != null && end != null && Integer.parseInt(start.form()) >= Integer.parseInt(end.form())) {
            return match.withMessage("Das Anfangsdatum sollte vor dem Enddatum sein");
          }
          return checkInvalidDayOfMonth(match, findMonth(node), start == null ? null : start.form(),
                                        end == null ? null : end.form(), year == null ? null : year.form());
        }),
      NodePattern.N.form(dotDate.pattern()).reportEverythingTouched()
        .directlyAfter(NodePattern.N.form("am|der").markAs("Prep"))
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("Uhr")))
        .and((NodeMatcher) (node, match) -> {
          Matcher matcher = dotDate.matcher(node.form());
          // The node's form already matched the same regex in the pattern, so this cannot fail.
          if (!matcher.matches()) throw new AssertionError();

          int month = Integer.parseInt(matcher.group(2));
          if (month == 0) return null;
          if (month > 12) {
            Node prep = match.getMarkedNode("Prep");
            // A month above 12 after "am" with no year group is not reported; every other month
            // above 12 gets the invalid-month message.
            if (prep.form().equalsIgnoreCase("am") && matcher.group(3) == null) {
              return null;
            }
            return match.withMessage("Ungültiger Monat " + month);
          }
          return checkInvalidDayOfMonth(match, Month.of(month), matcher.group(1), null, matcher.group(3));
        }),
      spelledMonthDate.reportEverythingTouched()
        .and((NodeMatcher) (node, match) -> {
          Node year = match.findMarkedNode("Year");
          return checkInvalidDayOfMonth(match, findMonth(match.getMarkedNode("Month")), match.getMarkedNode("Day").form(),
                                        null, year == null ? null : year.form());
        })
      );
  }

  @Nullable
  private NodeMatch checkInvalidDayOfMonth(NodeMatch match, Month month, @Nullable String startDay, @Nullable String endDay, @Nullable String year) {
    // With no year, maxLength allows February 29; with a year, length uses that year's leap
    // status, so "29. Februar" with a non-leap year reports "hat nur 28 Tage".
    int maxDays = year == null ? month.maxLength() : month.length(isLeapYear(year));
    if (startDay != null && Integer.parseInt(startDay) > maxDays || endDay != null && Integer.parseInt(endDay) > maxDays) {
      if (month == Month.FEBRUARY && year != null) {
        return match.withMessage("Der Februar " + year + " hat nur " + maxDays + " Tage");
      }
      return match.withMessage("Der " + renderMonth(month) + " hat nur " + maxDays + " Tage");
    }
    return null;
  }

  @Nullable
  private ParsedDate extractFullDate(@NotNull Node start, YearStrategy strategy) {
    // Tries the spelled form, then the day-month-year dotted form, then the dash form, taking the
    // first that parses.
    NodeMatch match = spelledMonthDate.match(start);
    if (match != null) {
      return ParsedDate.fromNodes(match.getMarkedNode("Day"), match.getMarkedNode("Month"), match.findMarkedNode("Year"),
          strategy, this::findMonth);
    }

    ParsedDate date = ParsedDate.fromDMYDotDate(start, strategy);
    if (date != null) return date;

    // Dash dates are parsed only under the absolute strategy, using the nodes two and four
    // positions on along with the start node.
    if (dashDate.matches(start) && strategy == YearStrategy.absolute) {
      return ParsedDate.fromAmbiguousDate(start.tree(), start.neighbor(2).textRange(), start.neighbor(4).textRange(), start.textRange(), strategy);
    }
    return null;
  }

  @Override
  protected boolean hasPastTenseAround(Node dayName) {
    // True if any node in the weekday's hierarchy forms a past clause.
    return dayName.hierarchy().anyMatch(pastClause::matches);
  }
}
