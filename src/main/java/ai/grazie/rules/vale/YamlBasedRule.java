package ai.grazie.rules.vale;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.AnalyzedSentence;
import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.JLanguageTool;

/**
 * One rule of a Vale-style YAML file. The file's "extends" key chooses the kind: existence,
 * substitution, occurrence, repetition, capitalization and sequence rules check one text,
 * conditional and consistency rules look at all texts of a file together.
 */
public abstract class YamlBasedRule {
  public final MetaData meta;

  protected YamlBasedRule(MetaData meta) {
    this.meta = meta;
  }

  public abstract List<RuleMatch> check(String text);

  /**
   * The "%s" placeholders of the rule's message are filled with the arguments in order; extra
   * placeholders stay as they are.
   */
  protected String formatMessage(String... args) {
    StringBuilder sb = new StringBuilder();
    String message = meta.message;
    int argIndex = 0;
    int start = 0;
    int pos;
    while ((pos = message.indexOf("%s", start)) >= 0 && argIndex < args.length) {
      sb.append(message, start, pos).append(args[argIndex++]);
      start = pos + 2;
    }
    return sb.append(message.substring(start)).toString();
  }

  @Override
  public String toString() {
    return meta.name;
  }

  /**
   * @param suggestions replacements of the text between start and end, possibly empty
   */
  public record RuleMatch(int start, int end, String message, List<String> suggestions) {
  }

  public static class MetaData {
    /** The file name and the rule's kind, e.g. "Adverbs.yml existence". */
    public final String name;
    public final String message;
    public final String level;
    @Nullable
    public final String link;
    /** Where the rule applies, e.g. "heading" or "raw"; empty means everywhere. */
    public final String[] ruleScopes;

    public MetaData(String name, String message, String level, @Nullable String link, String[] ruleScopes) {
      this.name = name;
      this.message = message;
      this.level = level;
      this.link = link;
      this.ruleScopes = ruleScopes;
    }
  }

  /**
   * A rule that needs every text of a file, e.g. to see whether an acronym is defined somewhere.
   * Checking a single text treats it as the whole file.
   */
  public abstract static class WholeFileRule extends YamlBasedRule {
    protected WholeFileRule(MetaData meta) {
      super(meta);
    }

    /** Gives the matches of each text, keyed by the text. */
    public abstract Map<String, List<RuleMatch>> checkFile(List<String> texts);

    @Override
    public List<RuleMatch> check(String text) {
      return checkFile(List.of(text)).getOrDefault(text, List.of());
    }
  }

  /** Reports each occurrence of the pattern, e.g. a word to avoid. */
  static class Existence extends YamlBasedRule {
    private final Pattern pattern;
    private final List<Pattern> exceptions;
    private final List<String> suggestions;

    Existence(MetaData meta, Pattern pattern, List<Pattern> exceptions, List<String> suggestions) {
      super(meta);
      this.pattern = pattern;
      this.exceptions = exceptions;
      this.suggestions = suggestions;
    }

    @Override
    public List<RuleMatch> check(String text) {
      List<RuleMatch> result = new ArrayList<>();
      Matcher m = pattern.matcher(text);
      while (m.find()) {
        if (m.end() > m.start() && !isException(exceptions, m.group())) {
          result.add(new RuleMatch(m.start(), m.end(), formatMessage(m.group()), suggestions));
        }
      }
      return result;
    }
  }

  /** Reports what the "swap" map's keys match and suggests their values ("a|b" gives two). */
  static class Substitution extends YamlBasedRule {
    private final Map<Pattern, String> swap;
    private final List<Pattern> exceptions;
    private final boolean ignoreCase;

    Substitution(MetaData meta, Map<Pattern, String> swap, List<Pattern> exceptions, boolean ignoreCase) {
      super(meta);
      this.swap = swap;
      this.exceptions = exceptions;
      this.ignoreCase = ignoreCase;
    }

    @Override
    public List<RuleMatch> check(String text) {
      List<RuleMatch> result = new ArrayList<>();
      for (Map.Entry<Pattern, String> entry : swap.entrySet()) {
        Matcher m = entry.getKey().matcher(text);
        while (m.find()) {
          String found = m.group();
          String replacement = entry.getValue();
          boolean same = StreamEx.of(replacement.split("\\|")).anyMatch(s -> ignoreCase ? found.equalsIgnoreCase(s) : found.equals(s));
          if (m.end() > m.start() && !same && !isException(exceptions, found)) {
            List<String> suggestions = List.of(replacement.split("\\|"));
            result.add(new RuleMatch(m.start(), m.end(), formatMessage(replacement, found), suggestions));
          }
        }
      }
      result.sort((a, b) -> Integer.compare(a.start(), b.start()));
      return result;
    }
  }

  /** Reports the whole text when the token occurs more than "max" or fewer than "min" times. */
  static class Occurrence extends YamlBasedRule {
    private final Pattern token;
    private final int max;
    private final int min;

    Occurrence(MetaData meta, Pattern token, int max, int min) {
      super(meta);
      this.token = token;
      this.max = max;
      this.min = min;
    }

    @Override
    public List<RuleMatch> check(String text) {
      int count = (int) token.matcher(text).results().count();
      if (max > 0 && count > max || min > 0 && count < min) {
        return List.of(new RuleMatch(0, text.length(), formatMessage(text), List.of()));
      }
      return List.of();
    }
  }

  /** Reports a token repeated right after itself, e.g. "the the". */
  static class Repetition extends YamlBasedRule {
    private final Pattern tokens;

    Repetition(MetaData meta, Pattern tokens) {
      super(meta);
      this.tokens = tokens;
    }

    @Override
    public List<RuleMatch> check(String text) {
      List<RuleMatch> result = new ArrayList<>();
      Matcher m = tokens.matcher(text);
      String prev = null;
      int prevEnd = -1;
      while (m.find()) {
        String cur = m.group();
        if (prev != null && prev.equalsIgnoreCase(cur) && text.substring(prevEnd, m.start()).isBlank()) {
          result.add(new RuleMatch(prevEnd, m.end(), formatMessage(cur), List.of("")));
        }
        prev = cur;
        prevEnd = m.end();
      }
      return result;
    }
  }

  /**
   * Reports what "first" matches when no text of the file has a "second" match defining it, e.g. an
   * acronym never spelled out. The first group of each pattern, if any, is what is compared.
   */
  static class Conditional extends WholeFileRule {
    private final Pattern first;
    private final Pattern second;
    private final List<Pattern> exceptions;

    Conditional(MetaData meta, Pattern first, Pattern second, List<Pattern> exceptions) {
      super(meta);
      this.first = first;
      this.second = second;
      this.exceptions = exceptions;
    }

    @Override
    public Map<String, List<RuleMatch>> checkFile(List<String> texts) {
      Set<String> defined = new HashSet<>();
      for (String text : texts) {
        second.matcher(text).results().forEach(r -> defined.add(mainGroup(r.group(), r.groupCount() > 0 ? r.group(1) : null)));
      }
      Map<String, List<RuleMatch>> result = new LinkedHashMap<>();
      for (String text : texts) {
        List<RuleMatch> matches = new ArrayList<>();
        Matcher m = first.matcher(text);
        while (m.find()) {
          String key = mainGroup(m.group(), m.groupCount() > 0 ? m.group(1) : null);
          if (!defined.contains(key) && !isException(exceptions, key)) {
            matches.add(new RuleMatch(m.start(), m.end(), formatMessage(key), List.of()));
          }
        }
        result.put(text, matches);
      }
      return result;
    }

    private static String mainGroup(String whole, @Nullable String group) {
      return group != null ? group : whole;
    }
  }

  /**
   * For each pair of the "either" map, reports the spelling that the file uses both of, at the
   * places of the one used later.
   */
  static class Consistency extends WholeFileRule {
    private final Map<Pattern, Pattern> either;

    Consistency(MetaData meta, Map<Pattern, Pattern> either) {
      super(meta);
      this.either = either;
    }

    @Override
    public Map<String, List<RuleMatch>> checkFile(List<String> texts) {
      Map<String, List<RuleMatch>> result = new LinkedHashMap<>();
      for (String text : texts) {
        result.put(text, new ArrayList<>());
      }
      String joined = String.join("\n", texts);
      for (Map.Entry<Pattern, Pattern> pair : either.entrySet()) {
        Matcher a = pair.getKey().matcher(joined);
        Matcher b = pair.getValue().matcher(joined);
        if (!a.find() || !b.find()) continue;
        Pattern later = a.start() < b.start() ? pair.getValue() : pair.getKey();
        String earlier = a.start() < b.start() ? a.group() : b.group();
        for (String text : texts) {
          later.matcher(text).results().forEach(r -> result.get(text).add(
            new RuleMatch(r.start(), r.end(), formatMessage(r.group(), earlier), List.of(earlier))));
        }
      }
      return result;
    }
  }

  /**
   * Reports the whole text, e.g. a heading, when it doesn't follow "$sentence", "$title", "$lower",
   * "$upper" or the given pattern. In sentence style, words the tagger takes for proper nouns,
   * acronyms, exceptions and words after an indicator (such as ":") may be capitalized.
   */
  static class Capitalization extends YamlBasedRule {
    private static final Set<String> SMALL_WORDS = Set.of(
      "a", "an", "the", "and", "but", "or", "nor", "for", "so", "yet", "as", "at", "by", "in", "of", "off", "on",
      "per", "to", "up", "via", "vs", "with", "from", "into", "over");
    private final String match;
    private final List<Pattern> exceptions;
    private final List<String> indicators;
    private final JLanguageTool tool;

    Capitalization(MetaData meta, String match, List<Pattern> exceptions, List<String> indicators, JLanguageTool tool) {
      super(meta);
      this.match = match;
      this.exceptions = exceptions;
      this.indicators = indicators;
      this.tool = tool;
    }

    @Override
    public List<RuleMatch> check(String text) {
      String trimmed = text.strip();
      if (trimmed.isEmpty() || conforms(trimmed)) return List.of();
      int start = text.indexOf(trimmed);
      return List.of(new RuleMatch(start, start + trimmed.length(), formatMessage(trimmed), List.of()));
    }

    private boolean conforms(String text) {
      switch (match) {
        case "$lower": return text.equals(text.toLowerCase());
        case "$upper": return text.equals(text.toUpperCase());
        case "$sentence":
        case "$title":
          break;
        default: return Pattern.compile(match).matcher(text).matches();
      }
      List<AnalyzedTokenReadings> words = StreamEx.of(analyze(tool, text))
        .filter(t -> !t.getToken().isEmpty() && Character.isLetter(t.getToken().charAt(0)))
        .toList();
      for (int i = 0; i < words.size(); i++) {
        AnalyzedTokenReadings word = words.get(i);
        String token = word.getToken();
        boolean upper = Character.isUpperCase(token.charAt(0));
        if (i == 0 || isException(exceptions, token) || afterIndicator(text, word.getStartPos()) ||
            token.length() > 1 && token.equals(token.toUpperCase())) {
          if (i == 0 && !upper) return false;
          continue;
        }
        boolean properNoun = StreamEx.of(word.getReadings()).map(AnalyzedToken::getPOSTag).nonNull().anyMatch(t -> t.startsWith("NNP"));
        if (match.equals("$sentence") && upper && !properNoun) return false;
        if (match.equals("$title") && !upper && !SMALL_WORDS.contains(token.toLowerCase())) return false;
      }
      return true;
    }

    private boolean afterIndicator(String text, int offset) {
      String before = text.substring(0, offset).stripTrailing();
      return indicators.stream().anyMatch(before::endsWith);
    }
  }

  /**
   * Reports runs of words matching the "tokens" steps in order. A step gives a word "pattern"
   * and/or a part-of-speech "tag", may be negated, and may "skip" up to that many words before it.
   */
  static class Sequence extends YamlBasedRule {
    record Step(@Nullable Pattern pattern, @Nullable Pattern tag, boolean negate, int skip) {
      boolean matches(AnalyzedTokenReadings token) {
        boolean ok = (pattern == null || pattern.matcher(token.getToken()).matches()) &&
                     (tag == null || StreamEx.of(token.getReadings()).map(AnalyzedToken::getPOSTag).nonNull()
                       .anyMatch(t -> tag.matcher(t).matches()));
        return ok != negate;
      }
    }

    private final List<Step> steps;
    private final JLanguageTool tool;

    Sequence(MetaData meta, List<Step> steps, JLanguageTool tool) {
      super(meta);
      this.steps = steps;
      this.tool = tool;
    }

    @Override
    public List<RuleMatch> check(String text) {
      List<AnalyzedTokenReadings> words = StreamEx.of(analyze(tool, text)).filter(t -> !t.getToken().isEmpty()).toList();
      List<RuleMatch> result = new ArrayList<>();
      for (int i = 0; i < words.size(); i++) {
        int end = matchFrom(words, i, 0);
        if (end > i) {
          int startOffset = words.get(i).getStartPos();
          int endOffset = words.get(end - 1).getEndPos();
          result.add(new RuleMatch(startOffset, endOffset, formatMessage(text.substring(startOffset, endOffset)), List.of()));
          i = end - 1;
        }
      }
      return result;
    }

    /** @return the index after the last matched word, or -1 */
    private int matchFrom(List<AnalyzedTokenReadings> words, int pos, int stepIndex) {
      if (stepIndex == steps.size()) return pos;
      Step step = steps.get(stepIndex);
      int maxSkip = stepIndex == 0 ? 0 : step.skip();
      for (int skip = 0; skip <= maxSkip && pos + skip < words.size(); skip++) {
        if (step.matches(words.get(pos + skip))) {
          int end = matchFrom(words, pos + skip + 1, stepIndex + 1);
          if (end >= 0) return end;
        }
      }
      return -1;
    }
  }

  private static List<AnalyzedTokenReadings> analyze(JLanguageTool tool, String text) {
    try {
      AnalyzedSentence sentence = tool.getAnalyzedSentence(text);
      return List.of(sentence.getTokensWithoutWhitespace());
    }
    catch (java.io.IOException e) {
      throw new RuntimeException(e);
    }
  }

  static boolean isException(List<Pattern> exceptions, String text) {
    return exceptions.stream().anyMatch(p -> p.matcher(text).matches());
  }
}
