package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import one.util.streamex.StreamEx;

/**
 * A set of words, usually read from a class-path word list (one word per line), with the patterns
 * of nodes whose form or lemma is one of them. Case is ignored.
 */
public class WordSet {
  public final Set<String> words;
  public final NodePattern formPattern;
  public final NodePattern lemmaPattern;
  private final Set<String> lowerWords;

  public WordSet(Set<String> words) {
    this.words = words;
    lowerWords = StreamEx.of(words).map(w -> w.toLowerCase(Locale.ROOT)).toSet();
    formPattern = NodePattern.N.form(words);
    lemmaPattern = NodePattern.N.lemma(words);
  }

  public static WordSet loadResource(String path) {
    return loadResource(path, Function.identity());
  }

  /** Each line is passed through the function before it becomes a word. */
  public static WordSet loadResource(String path, Function<String, String> lineToWord) {
    return new WordSet(StreamEx.of(loadLines(path)).map(lineToWord).toSet());
  }

  public boolean contains(String word) {
    return lowerWords.contains(word.toLowerCase(Locale.ROOT));
  }

  /** Whether the node's form or one of its lemmas is in the set. */
  public boolean matches(Node node) {
    return contains(node.form()) || node.lemmaReadings().stream().anyMatch(this::contains);
  }

  public static boolean resourceExists(String path) {
    return WordSet.class.getClassLoader().getResource(path) != null;
  }

  /** The lines of a UTF-8 class-path resource, leaving out blank lines and "#" comments. */
  public static List<String> loadLines(String path) {
    InputStream stream = WordSet.class.getClassLoader().getResourceAsStream(path);
    if (stream == null) throw new IllegalArgumentException("Can't find " + path);
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      return StreamEx.of(reader.lines()).map(String::strip).filter(s -> !s.isEmpty() && !s.startsWith("#")).toList();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Reads lines "key;value;value…"; the values of a key on several lines add up, e.g. "big;huge"
   * and "big;enormous" give big → [huge, enormous].
   */
  public static Map<String, List<String>> multiValueMap(List<String> lines) {
    Map<String, List<String>> result = new LinkedHashMap<>();
    for (String line : lines) {
      String[] parts = line.split(";");
      List<String> values = result.computeIfAbsent(parts[0].strip(), __ -> new ArrayList<>());
      for (int i = 1; i < parts.length; i++) {
        values.add(parts[i].strip());
      }
    }
    return result;
  }

  /**
   * A pattern replacing each form listed in the resource ("form;replacement;…" lines) by its
   * replacements.
   */
  public static NodePattern replaceByForm(String path) {
    Map<String, List<String>> map = StreamEx.of(multiValueMap(loadLines(path)).entrySet())
      .toMap(e -> e.getKey().toLowerCase(Locale.ROOT), Map.Entry::getValue);
    return NodePattern.N.form(map.keySet())
      .and((node, match) -> match.withCorrector(NodeCorrector.replace(node, map.get(node.lowForm()))));
  }
}
