package ai.grazie.rules.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

/**
 * Reads valences written as argument names joined by "+", e.g. "obj+to!". Names of the given
 * arguments stand for them; {@link #arg} makes the others.
 */
public class ValenceParser {
  private final Map<String, Argument> known = new LinkedHashMap<>();

  public ValenceParser(Argument... known) {
    for (Argument argument : known) {
      this.known.put(argument.presentable, argument);
    }
  }

  /** Makes the argument of a name that isn't among the given ones. */
  public Argument arg(String name) {
    throw new IllegalArgumentException("Unknown argument " + name);
  }

  /** An empty text gives a valence without arguments. */
  public Valence valence(String text) {
    return new Valence(StreamEx.split(text, '+').remove(String::isEmpty)
                         .map(name -> known.containsKey(name) ? known.get(name) : arg(name)).toList());
  }

  /**
   * Reads lines "lemma TAB valence|valence…" (an empty valence means no arguments); lines of one
   * lemma add up, and lines starting with "#" are comments.
   */
  public Map<String, List<Valence>> fromResource(String path) {
    Map<String, List<Valence>> result = new LinkedHashMap<>();
    for (String line : WordSet.loadLines(path)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      int tab = line.indexOf('\t');
      String lemma = tab < 0 ? line.strip() : line.substring(0, tab).strip();
      List<Valence> valences = result.computeIfAbsent(lemma, __ -> new ArrayList<>());
      String rest = tab < 0 ? "" : line.substring(tab + 1);
      for (String valence : rest.split("\\|", -1)) {
        valences.add(valence(valence.strip()));
      }
    }
    return result;
  }
}
