/*
 * Checks that a weekday written next to a date matches the calendar, and flags dates early in a
 * year that still carry the previous year's number. Language subclasses supply past-tense
 * detection, example sentences and messages. This class parses the date text into a ParsedDate,
 * where YearStrategy decides whether a year must be written (absolute) or is taken from today
 * (current). checkWeekday compares the real weekday with the written one and attaches correctors.
 * All "today" values come from now(), which a test can pin for one thread through forceToday.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.Example;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Common functionality for checking any concrete language dates.
 */
public abstract class DateChecker {
  public static final String yearPattern = "[123][0-9]{3}";
  public static final NodePattern year = NodePattern.N.form(yearPattern);
  protected static final NodePattern dashDate = NodePattern.N.inFormSequence(0, yearPattern, "-", "\\d\\d", "-", "\\d\\d").markAs("Year");
  /**
   * Group 1 is a day of one to three digits, group 2 is a month of one or two digits, and the
   * optional group 3 is a year starting with 1, 2 or 3. For example, "5.11" matches with group 3
   * unmatched, so its start is -1.
   */
  protected static final Pattern dotDate = Pattern.compile("([0-9]{1,3})\\.([0-9][0-9]?)(?:\\.([123][0-9]{3}))?");
  public static final NodePattern dottedDateNode = NodePattern.N.form(dotDate.pattern());

  protected final DateTimeFormatter fullDayFormat;
  protected final DateTimeFormatter canonicalDateFormat;
  protected final DateTimeFormatter noYearDateFormat;
  protected final Locale locale;

  public final List<String> monthNames;
  public final List<String> dayNames;

  /**
   * @param canonicalDateFormat a date formatting pattern including a year
   * @param noYearDateFormat a date formatting pattern not including a year
   */
  public DateChecker(Locale locale, String canonicalDateFormat, String noYearDateFormat) {
    this.fullDayFormat = DateTimeFormatter.ofPattern("eeee", locale);
    this.canonicalDateFormat = DateTimeFormatter.ofPattern(canonicalDateFormat, locale);
    this.noYearDateFormat = DateTimeFormatter.ofPattern(noYearDateFormat, locale);
    this.locale = locale;
    // Both lists follow enum order, so index 0 is January and Monday. findDayOfWeek relies on this
    // when it adds 1 to an index to get a DayOfWeek value.
    monthNames = StreamEx.of(Month.values()).map(m -> renderMonth(m).toLowerCase(locale)).toList();
    dayNames = StreamEx.of(DayOfWeek.values()).map(m -> renderDay(locale, m).toLowerCase(locale)).toList();
  }

  protected String renderDay(Locale locale, DayOfWeek m) {
    return m.getDisplayName(TextStyle.FULL_STANDALONE, locale);
  }

  protected String renderMonth(Month m) {
    return m.getDisplayName(TextStyle.FULL_STANDALONE, locale);
  }

  public Example weekdayExample(YearStrategy strategy) {
    LocalDate now = now();
    var right = now.getDayOfWeek();
    // Picks the day after the correct weekday, wrapping from Sunday (ordinal 6) to Monday (ordinal
    // 0), so the example weekday is always wrong.
    var wrong = DayOfWeek.values()[(right.ordinal() + 1) % 7];
    var formatter = strategy == YearStrategy.absolute ? canonicalDateFormat : noYearDateFormat;
    var date = formatter.format(now);
    var sentence = weekdayExampleSentence(date, fullDayFormat.format(wrong));
    // Passes the sentence with the wrong weekday, its message, the same date with the correct
    // weekday, and the date moved to the nearest day of this month that really is the wrong
    // weekday.
    return new Example(
      sentence,
      wrongWeekdayMessage(now, wrong, sentence, strategy),
      weekdayExampleSentence(date, fullDayFormat.format(right)),
      weekdayExampleSentence(formatter.format(now.withDayOfMonth(findClosestDateForWeekday(now, wrong, right))), fullDayFormat.format(wrong)));
  }

  @Nullable
  public NodeMatch checkWeekday(Node dayName, NodeMatch match, ParsedDate parsedDate, YearStrategy strategy) {
    LocalDate date = parsedDate.validDate();
    if (date == null) return null;

    DayOfWeek dayInText = findDayOfWeek(dayName);
    DayOfWeek expected = date.getDayOfWeek();
    if (expected != dayInText) {
      // No report is made when the year was assumed to be the current one, the date would lie in
      // the future, and the text around the weekday is in past tense.
      if (strategy == YearStrategy.current && parsedDate.isInFuture() && hasPastTenseAround(dayName)) {
        return null;
      }

      return match
        .withMessage(wrongWeekdayMessage(date, dayInText, dayName.tree().text(), strategy))
        .withCorrector(weekdayCorrector(dayName, expected))
        .withCorrector(monthDayCorrector(parsedDate, findClosestDateForWeekday(date, dayInText, expected)))
        .withCorrector(toCurrentYear(date, parsedDate, dayInText));
    }
    return null;
  }

  @Nullable
  private static NodeCorrector toCurrentYear(LocalDate date, ParsedDate parsed, DayOfWeek dayInText) {
    var currentYear = now().getYear();
    try {
      // Offers the current year only when the text wrote a year and the same day and month fall on
      // the written weekday this year. A date that cannot exist this year raises
      // DateTimeException, and then no corrector is returned.
      if (parsed.yearRange != null && date.withYear(currentYear).getDayOfWeek() == dayInText) {
        return NodeCorrector.rawReplace(parsed.yearRange, String.valueOf(currentYear));
      }
    } catch (DateTimeException ignored) {
    }
    return null;
  }

  private static int findClosestDateForWeekday(LocalDate date, DayOfWeek dayInText, DayOfWeek dayInLife) {
    // Returns the day of the month nearest to the date that has the written weekday. The weekday
    // difference is first folded into the range -3..3. For example, if the text says Sunday (7)
    // but the day is Monday (1), the delta is 6 and becomes -1.
    int delta = dayInText.getValue() - dayInLife.getValue();
    if (delta > 3) {
      delta -= 7;
    }
    if (delta < -3) {
      delta += 7;
    }
    int newDay = date.getDayOfMonth() + delta;
    // This keeps the result inside the month by moving a week. For example, on Monday the 1st, a
    // delta of -1 gives day 0, which becomes the 7th, a Sunday.
    if (newDay <= 0) {
      newDay += 7;
    }
    if (newDay > date.getMonth().length(date.isLeapYear())) {
      newDay -= 7;
    }
    return newDay;
  }

  protected abstract boolean hasPastTenseAround(Node dayName);

  protected NodeCorrector weekdayCorrector(Node dayName, DayOfWeek expected) {
    String fullExpected = fullDayFormat.format(expected);
    // Keeps the style of the written name. A form longer than three characters gets the full name.
    // A shorter form ending in a dot keeps its length with the dot, so "Fr." becomes "Sa." for
    // Saturday. Any other short form is cut to its own length.
    return NodeCorrector.replace(dayName,
        dayName.form().length() > 3 ? fullExpected :
            dayName.form().endsWith(".") ? fullExpected.substring(0, dayName.form().length() - 1) + "." :
                fullExpected.substring(0, dayName.form().length()));
  }

  protected NodeCorrector monthDayCorrector(ParsedDate date, int dayOfMonth) {
    return NodeCorrector.rawReplace(date.dayOfMonth, String.valueOf(dayOfMonth));
  }

  protected abstract String weekdayExampleSentence(String date, String weekday);

  protected abstract String wrongWeekdayMessage(LocalDate date, DayOfWeek dayInText, String dayName, YearStrategy strategy);

  protected static boolean isLeapYear(@NotNull String year) {
    return new GregorianCalendar().isLeapYear(Integer.parseInt(year));
  }

  protected DayOfWeek findDayOfWeek(Node weekday) {
    // The trailing dot of an abbreviation is removed, then the first day name in Monday-first
    // order that starts with the form, ignoring case, is chosen. If no name matches, orElseThrow
    // throws NoSuchElementException.
    return DayOfWeek.of(findStarting(trimDot(weekday.lowForm()), dayNames) + 1);
  }

  protected static int findStarting(String prefix, List<String> fullForms) {
    return (int) StreamEx.of(fullForms).indexOf(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))).orElseThrow();
  }

  @Nullable
  protected static LocalDate validDate(@Nullable Integer year, @NotNull Month month, int day) {
    if (year == null) return null;
    try {
      return LocalDate.of(year, month, day);
    } catch (DateTimeException ignored) {
      return null;
    }
  }

  protected static NodePattern fiveDigitYear(String message) {
    // Matches five-digit numbers starting with 1 or 2 that do not directly follow a number of two
    // or more digits.
    return NodePattern.N.form("[12]\\d{4}")
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("\\d{2,}")))
      .and((n, match) -> {
        Set<String> suggestions = new LinkedHashSet<>();
        String form = n.form();
        // Each suggestion drops one digit of an adjacent doubled pair. For example, "11990" gives
        // "1990" (i=1) and "1190" (i=3). The LinkedHashSet removes repeated suggestions and keeps
        // their order.
        for (int i = 1; i < form.length(); i++) {
          if (form.charAt(i - 1) == form.charAt(i)) {
            suggestions.add(form.substring(0, i - 1) + form.substring(i));
          }
        }
        return match.withMessage(message).withCorrector(NodeCorrector.replace(n, new ArrayList<>(suggestions)));
      })
      .onlyWithSuggestions();
  }

  protected static String trimDot(String form) {
    return form.endsWith(".") ? form.substring(0, form.length() - 1) : form;
  }

  //<editor-fold desc="Handle current date">

  private static final ThreadLocal<LocalDate> today = new ThreadLocal<>();

  public static LocalDate now() {
    // A date pinned by forceToday on the current thread takes priority over the system clock.
    return today.get() != null ? today.get() : LocalDate.now();
  }

  @TestOnly
  public static void forceToday(LocalDate date, Runnable runnable) {
    // Nested calls on one thread are rejected by the assertion. The finally block clears the
    // override, so later calls on this thread read the real clock even if the runnable throws.
    assert today.get() == null;
    today.set(date);
    try {
      runnable.run();
    } finally {
      today.remove();
    }
  }

  //</editor-fold>

  @Nullable
  protected NodeMatch checkDateFromLastYear(Node node, NodeMatch match, @Nullable ParsedDate parsed, String messageFormat) {
    LocalDate date = parsed == null ? null : parsed.validDate();
    // Only months January to April qualify, and only when the text around the node is not in past
    // tense.
    if (date != null && date.getMonth().compareTo(Month.MAY) < 0 && !hasPastTenseAround(node)) {
      LocalDate now = now();
      // Fires only when today is in January of the year right after the date's year.
      if (now.getMonth() == Month.JANUARY && now.getYear() == date.getYear() + 1) {
        Node yearNode = match.findMarkedNode("Year");
        if (yearNode != null) {
          match = match.withCorrector(NodeCorrector.replace(yearNode, String.valueOf(now.getYear())));
        } else if (node.form().endsWith(String.valueOf(date.getYear()))) {
          match = match.withCorrector(NodeCorrector.replace(node, node.form().substring(0, node.form().length() - 4) + now.getYear()));
        }
        return match.withMessage(String.format(messageFormat, now.getYear()));
      }
    }
    return null;
  }

  /**
   * All ranges index into tree.text(). The day is stored only as a range and parsed in validDate,
   * so a day such as 31 in April, or a non-numeric day, yields null there and not at construction.
   */
  public record ParsedDate(Tree tree,
                           TextRange dayOfMonth,
                           TextRange monthRange,
                           @Nullable TextRange yearRange,
                           Month month, int year) {

    public @Nullable LocalDate validDate() {
      try {
        return LocalDate.of(year, month, Integer.parseInt(dayOfMonth.substring(tree.text())));
      } catch (DateTimeException | NumberFormatException e) {
        return null;
      }
    }

    public boolean isInFuture() {
      var date = validDate();
      return date != null && date.isAfter(now());
    }

    public static @Nullable ParsedDate fromNodes(Node dayNode, Node monthNode, @Nullable Node yearNode, YearStrategy strategy, Function<Node, @Nullable Month> findMonth) {
      // Returns null when the strategy rejects a written or missing year, or when findMonth does
      // not recognize the month node.
      var year = strategy.nodeYear(yearNode);
      var month = findMonth.apply(monthNode);
      return year != null && month != null ?
        new ParsedDate(monthNode.tree(), dayNode.textRange(), monthNode.textRange(), yearNode == null ? null : yearNode.textRange(), month, year)
        : null;
    }

    public static @Nullable ParsedDate fromDMYDotDate(Node node, YearStrategy strategy) {
      Matcher matcher = dotDate.matcher(node.form());
      if (matcher.matches()) {
        // Matcher offsets are relative to the node form, so they are shifted by the node's start
        // offset to address the whole tree text.
        TextRange dayRange = new TextRange(matcher.start(1), matcher.end(1)).shiftRight(node.startOffset());
        TextRange monthRange = new TextRange(matcher.start(2), matcher.end(2)).shiftRight(node.startOffset());
        var yearStart = matcher.start(3);
        TextRange yearRange = yearStart < 0 ? null : new TextRange(yearStart, matcher.end(3)).shiftRight(node.startOffset());
        Tree tree = node.tree();
        var year = strategy.stringYear(yearRange == null ? null : yearRange.substring(tree.text()));
        int month = Integer.parseInt(monthRange.substring(tree.text()));
        try {
          // Month.of throws DateTimeException for 0 or values above 12, such as "13", and the date
          // is then dropped as null.
          return year == null ? null : new ParsedDate(tree, dayRange, monthRange, yearRange, Month.of(month), year);
        } catch (DateTimeException e) {
          return null;
        }
      }
      return null;
    }

    /**
     * Parse the last two numbers in a MM/DD/YYYY or DD/MM/YYYY date.
     */
    public static @Nullable ParsedDate fromAmbiguousDate(Tree tree, TextRange range1, TextRange range2, @Nullable TextRange yearRange, YearStrategy strategy) {
      var year = strategy.stringYear(yearRange == null ? null : yearRange.substring(tree.text()));
      if (year == null) return null;

      var int1 = Integer.parseInt(range1.substring(tree.text()));
      var int2 = Integer.parseInt(range2.substring(tree.text()));
      // A reading is chosen only when exactly one number is above 12 and the other is 1 to 12. For
      // example, 25 and 3 give day 25 of March, 3 and 25 give March 25, and 5 and 6 are ambiguous
      // and return null.
      if (int1 > 12 && int2 > 0 && int2 <= 12) {
        return new ParsedDate(tree, range1, range2, yearRange, Month.of(int2), year);
      }
      if (int2 > 12 && int1 > 0 && int1 <= 12) {
        return new ParsedDate(tree, range2, range1, yearRange, Month.of(int1), year);
      }
      return null;
    }
  }

  /**
   * absolute accepts only a written year and parses it. current accepts only a missing or empty
   * year and supplies now().getYear(). Each returns null in the other case, which makes the
   * ParsedDate factories return null.
   */
  public enum YearStrategy {
    absolute {
      @Override
      public @Nullable Integer nodeYear(@Nullable Node yearNode) {
        return yearNode == null ? null : Integer.parseInt(yearNode.form());
      }

      @Override
      public @Nullable Integer stringYear(@Nullable String yearString) {
        if (yearString == null || yearString.isEmpty()) return null;
        return Integer.parseInt(yearString);
      }
    },
    current {
      @Override
      public @Nullable Integer nodeYear(@Nullable Node yearNode) {
        return yearNode == null ? now().getYear() : null;
      }

      @Override
      public @Nullable Integer stringYear(@Nullable String yearString) {
        if (yearString != null && !yearString.isEmpty()) return null;
        return now().getYear();
      }
    };

    public abstract @Nullable Integer nodeYear(@Nullable Node yearNode);
    public abstract @Nullable Integer stringYear(@Nullable String yearString);
  }
}
