/*
 * Turns a YAML stream of Vale-style rules into rule objects. parse loads every document, and
 * parseRule reads the shared metadata and exceptions, then builds the rule kind named by
 * "extends". Most kinds wrap their token lists into word-bounded alternations. Small converters
 * turn loosely typed YAML values into strings, lists, maps and integers, so absent keys give empty
 * values or 0. The file name is fixed per parser and is part of each rule's name.
 */
package ai.grazie.rules.vale;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.JLanguageTool;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads Vale-style rule files: one YAML document per rule, its kind named by "extends". The
 * capitalization and sequence kinds need the tool's tagger and are skipped without a tool; kinds
 * this parser doesn't know give no rule.
 */
public class YamlRuleParser {
  private final String fileName;
  /**
   * Null turns off the capitalization and sequence kinds.
   */
  @Nullable
  private final JLanguageTool tool;

  public YamlRuleParser(String fileName, @Nullable JLanguageTool tool) {
    this.fileName = fileName;
    this.tool = tool;
  }

  /** Parses the given class-path resource; a missing one fails. */
  public List<YamlBasedRule> parseBundled(String resource) {
    // Looked up through this class's class loader. Try-with-resources closes the stream once
    // parsing is done.
    try (InputStream stream = YamlRuleParser.class.getClassLoader().getResourceAsStream(resource)) {
      if (stream == null) throw new IllegalStateException("Can't find " + resource);
      return parse(stream);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public List<YamlBasedRule> parse(InputStream stream) {
    List<YamlBasedRule> result = new ArrayList<>();
    // Documents that aren't maps, such as a bare list or scalar, are skipped.
    for (Object document : new Yaml().loadAll(stream)) {
      if (document instanceof Map<?, ?> map) {
        //noinspection unchecked
        YamlBasedRule rule = parseRule((Map<String, Object>) map);
        if (rule != null) result.add(rule);
      }
    }
    return result;
  }

  @Nullable
  private YamlBasedRule parseRule(Map<String, Object> map) {
    String kind = string(map.get("extends"));
    // A document without "extends" fails the whole parse instead of being skipped.
    if (kind == null) throw new IllegalArgumentException(fileName + ": no 'extends'");
    boolean ignoreCase = Boolean.TRUE.equals(map.get("ignorecase"));
    boolean nonWord = Boolean.TRUE.equals(map.get("nonword"));
    // "scope" wins whenever the key is present, even with a null value, which then gives no
    // scopes.
    Object scope = map.containsKey("scope") ? map.get("scope") : map.get("ruleScopes");
    // A missing message becomes empty and a missing level becomes "suggestion". The name reads
    // e.g. "Adverbs.yml existence".
    YamlBasedRule.MetaData meta = new YamlBasedRule.MetaData(
      fileName + " " + kind,
      String.valueOf(map.getOrDefault("message", "")),
      String.valueOf(map.getOrDefault("level", "suggestion")),
      string(map.get("link")),
      strings(scope).toArray(String[]::new));
    // Exception patterns follow the rule's ignorecase setting.
    List<Pattern> exceptions = StreamEx.of(strings(map.get("exceptions"))).map(e -> compile(e, ignoreCase)).toList();

    return switch (kind) {
      case "existence" -> {
        String alternatives = String.join("|", strings(map.get("tokens")));
        // Tokens [very, really] give "\b(?:very|really)\b", or "(?:very|really)" with nonword.
        // With no tokens this part is empty.
        String regex = alternatives.isEmpty() ? "" : nonWord ? "(?:" + alternatives + ")" : "\\b(?:" + alternatives + ")\\b";
        // Raw fragments are appended after the token part, so when both are given they must match
        // in sequence. With neither, the empty regex finds only empty matches, which Existence
        // ignores.
        regex += String.join("", strings(map.get("raw")));
        yield new YamlBasedRule.Existence(meta, compile(regex, ignoreCase), exceptions, actionSuggestions(map.get("action")));
      }
      case "substitution" -> {
        Map<Pattern, String> swap = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map(map.get("swap")).entrySet()) {
          String key = String.valueOf(e.getKey());
          // Unless nonword is set, each key is wrapped in word boundaries, e.g. "utilize" becomes
          // "\b(?:utilize)\b". The value stays plain text, to be split into suggestions.
          swap.put(compile(nonWord ? key : "\\b(?:" + key + ")\\b", ignoreCase), String.valueOf(e.getValue()));
        }
        yield new YamlBasedRule.Substitution(meta, swap, exceptions, ignoreCase);
      }
      // A missing max or min reads as 0, which Occurrence treats as no limit on that side.
      case "occurrence" -> new YamlBasedRule.Occurrence(
        meta, compile(String.valueOf(map.get("token")), ignoreCase), integer(map.get("max")), integer(map.get("min")));
      // Always word-bounded, whatever nonword says.
      case "repetition" -> new YamlBasedRule.Repetition(
        meta, compile("\\b(?:" + String.join("|", strings(map.get("tokens"))) + ")\\b", ignoreCase));
      case "conditional" -> new YamlBasedRule.Conditional(
        meta, compile(String.valueOf(map.get("first")), ignoreCase), compile(String.valueOf(map.get("second")), ignoreCase), exceptions);
      case "consistency" -> {
        Map<Pattern, Pattern> either = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map(map.get("either")).entrySet()) {
          // Both sides of each pair get word boundaries, e.g. "colour: color" gives a
          // "\b(?:colour)\b" and "\b(?:color)\b" pair.
          either.put(compile("\\b(?:" + e.getKey() + ")\\b", ignoreCase), compile("\\b(?:" + e.getValue() + ")\\b", ignoreCase));
        }
        yield new YamlBasedRule.Consistency(meta, either);
      }
      // Without a tool the rule is dropped, so parse can return fewer rules than there are
      // documents.
      case "capitalization" -> tool == null ? null : new YamlBasedRule.Capitalization(
        meta, String.valueOf(map.get("match")), exceptions, strings(map.get("indicators")), tool);
      case "sequence" -> {
        if (tool == null) yield null;
        List<YamlBasedRule.Sequence.Step> steps = new ArrayList<>();
        // Here "tokens" must be a list of maps: another shape throws ClassCastException, and a
        // missing list throws NullPointerException.
        for (Object o : (List<?>) map.get("tokens")) {
          Map<?, ?> step = (Map<?, ?>) o;
          // Tag patterns ignore ignorecase, unlike word patterns. A missing skip is 0.
          steps.add(new YamlBasedRule.Sequence.Step(
            step.get("pattern") == null ? null : compile(String.valueOf(step.get("pattern")), ignoreCase),
            step.get("tag") == null ? null : Pattern.compile(String.valueOf(step.get("tag"))),
            Boolean.TRUE.equals(step.get("negate")),
            integer(step.get("skip"))));
        }
        yield new YamlBasedRule.Sequence(meta, steps, tool);
      }
      // Unknown kinds give null, which parse drops.
      default -> null;
    };
  }

  /** An action "remove" suggests deleting the match, "replace" suggests its parameters. */
  private static List<String> actionSuggestions(@Nullable Object action) {
    Map<?, ?> map = map(action);
    Object name = map.get("name");
    // A missing or non-map action, or any other action name, gives no suggestions, because map()
    // turns it into an empty map.
    if ("remove".equals(name)) return List.of("");
    if ("replace".equals(name)) return strings(map.get("params"));
    return List.of();
  }

  private static Pattern compile(String regex, boolean ignoreCase) {
    // UNICODE_CASE extends case-insensitive matching to non-ASCII letters, e.g. É and é.
    return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
  }

  @Nullable
  private static String string(@Nullable Object o) {
    // Keeps null as null instead of the text "null" that String.valueOf gives.
    return o == null ? null : String.valueOf(o);
  }

  private static int integer(@Nullable Object o) {
    // Non-numeric values, including a quoted "3", read as 0, and fractions are truncated.
    return o instanceof Number n ? n.intValue() : 0;
  }

  private static Map<?, ?> map(@Nullable Object o) {
    return o instanceof Map<?, ?> m ? m : Map.of();
  }

  /** A YAML list, or a single scalar as a one-element list. */
  private static List<String> strings(@Nullable Object o) {
    if (o == null) return List.of();
    // Each element is turned into text, so numbers and booleans in the list become their string
    // forms.
    if (o instanceof List<?> list) return StreamEx.of(list).map(String::valueOf).toList();
    return List.of(String.valueOf(o));
  }
}
