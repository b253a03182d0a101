/*
 * Wraps a regex string and, on first request, tries to expand it into the finite set of whole
 * strings it matches, using a small recursive-descent parser. Matchers built from it use a set
 * lookup when that works and a compiled Pattern otherwise. The parser walks alternatives,
 * sequences and atoms over one shared position. Any construct it can't expand, or a set over the
 * size limit, aborts through an exception that becomes a null result.
 */
package ai.grazie.rules.util.regex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Nullable;

/**
 * A regular expression that can tell the finite set of strings it matches, for hints and fast lookups.
 * Enumeration understands literals, escapes, alternatives, groups, {@code ?} and character classes
 * without ranges; anything else ({@code . * + {n}}, ranges, predefined classes) makes it non-enumerable.
 */
public final class Regex {
  /**
   * Limit on both intermediate and final set sizes. Going over it makes the regex non-enumerable
   * instead of letting a cross product grow.
   */
  private static final int MAX_VALUES = 1000;

  private final String regex;
  private volatile Set<String> values;
  /**
   * Kept apart from values because null is a real computed result, meaning the regex is
   * non-enumerable.
   */
  private volatile boolean valuesComputed;

  private Regex(String regex) {
    this.regex = regex;
  }

  public static Regex parse(@Language("RegExp") String regex) {
    return new Regex(regex);
  }

  /**
   * @return all strings this regex fully matches, or null if they can't be enumerated or are too many
   */
  public @Nullable Set<String> possibleValues() {
    if (!valuesComputed) {
      values = enumerate();
      valuesComputed = true;
    }
    return values;
  }

  public RegexMatcher caseSensitiveMatcher() {
    Set<String> values = possibleValues();
    if (values != null) {
      Set<String> set = new HashSet<>(values);
      // Looks up a copy of the enumerated strings. For example, "colou?r" matches by membership in
      // {colour, color}.
      return set::contains;
    }
    Pattern pattern = Pattern.compile(regex);
    return s -> pattern.matcher(s).matches();
  }

  @Override
  public String toString() {
    return regex;
  }

  private @Nullable Set<String> enumerate() {
    try {
      Parser parser = new Parser(regex);
      Set<String> result = parser.alternatives();
      // A leftover position means parsing stopped early, so not the whole regex was read. For
      // example, "a)b" stops at the ')' with position 1 of 3, which gives null.
      return parser.pos == regex.length() ? result : null;
    }
    catch (NotEnumerable e) {
      return null;
    }
  }

  private static final class NotEnumerable extends RuntimeException {
    NotEnumerable() {
      // No message, cause, suppression or stack trace: the exception only unwinds the parser.
      super(null, null, false, false);
    }
  }

  private static final class Parser {
    private final String s;
    private int pos;

    Parser(String s) {
      this.s = s;
    }

    Set<String> alternatives() {
      // Alternatives are unioned, so "a|a" gives a single value.
      Set<String> result = new LinkedHashSet<>(sequence());
      while (pos < s.length() && s.charAt(pos) == '|') {
        pos++;
        result.addAll(sequence());
        checkSize(result);
      }
      return result;
    }

    private Set<String> sequence() {
      // Starts from the set holding only the empty string, so the first atom passes through the
      // cross product unchanged. An empty branch, as in "a|", yields just "".
      Set<String> result = Set.of("");
      while (pos < s.length() && s.charAt(pos) != '|' && s.charAt(pos) != ')') {
        Set<String> atom = atom();
        if (pos < s.length() && s.charAt(pos) == '?') {
          pos++;
          // Copied because sets from Set.of can't be changed.
          atom = new LinkedHashSet<>(atom);
          atom.add("");
        }
        // A following quantifier would make the set infinite or counted, so parsing aborts.
        if (pos < s.length() && "*+{".indexOf(s.charAt(pos)) >= 0) throw new NotEnumerable();
        Set<String> next = new LinkedHashSet<>();
        for (String prefix : result) {
          for (String suffix : atom) {
            // Cross product: prefixes {a, b} with atom {x, y} give {ax, ay, bx, by}.
            next.add(prefix + suffix);
          }
        }
        checkSize(next);
        result = next;
      }
      return result;
    }

    private Set<String> atom() {
      char c = s.charAt(pos++);
      switch (c) {
        case '(' -> {
          // Only non-capturing "(?:" groups are read. Every other "(?" construct aborts.
          if (s.startsWith("?:", pos)) {
            pos += 2;
          }
          else if (pos < s.length() && s.charAt(pos) == '?') {
            throw new NotEnumerable();
          }
          Set<String> inner = alternatives();
          if (pos >= s.length() || s.charAt(pos) != ')') throw new NotEnumerable();
          pos++;
          return inner;
        }
        case '[' -> {
          List<String> chars = new ArrayList<>();
          if (pos < s.length() && s.charAt(pos) == '^') throw new NotEnumerable();
          while (pos < s.length() && s.charAt(pos) != ']') {
            char each = s.charAt(pos++);
            if (each == '\\') each = escaped();
            else if (each == '-' && !chars.isEmpty() && pos < s.length() && s.charAt(pos) != ']') throw new NotEnumerable();
            else if (each == '[') throw new NotEnumerable();
            chars.add(String.valueOf(each));
          }
          // An unclosed class aborts.
          if (pos >= s.length()) throw new NotEnumerable();
          pos++;
          return new LinkedHashSet<>(chars);
        }
        case '\\' -> {
          return Set.of(String.valueOf(escaped()));
        }
        // These are reached only when they don't follow an atom, e.g. a leading '*' or the second
        // '?' of "a??". The anchors '^' and '$' abort too.
        case '.', '*', '+', '?', '{', '^', '$' -> throw new NotEnumerable();
        default -> {
          return Set.of(String.valueOf(c));
        }
      }
    }

    private char escaped() {
      if (pos >= s.length()) throw new NotEnumerable();
      char c = s.charAt(pos++);
      // Letter and digit escapes such as \d, \n or \1 stand for classes, controls or
      // backreferences. Only escaped non-alphanumerics count, each as its literal character.
      if (Character.isLetterOrDigit(c)) throw new NotEnumerable();
      return c;
    }

    private static void checkSize(Set<String> set) {
      if (set.size() > MAX_VALUES) throw new NotEnumerable();
    }
  }
}
