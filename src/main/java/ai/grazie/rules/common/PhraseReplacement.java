package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A phrase of one or more words and what to write instead, read from lines
 * "phrase;replacement;replacement…", e.g. "chairman;chairperson;chair".
 */
public record PhraseReplacement(String phrase, List<String> replacements) {
  /** How the phrase's words are compared with the text's */
  public enum MatchStrategy {
    /** By the words as written */
    Form,
    /** By the words or their lemmas, so "chairmen" finds "chairman" */
    Lemma;

    /** The longest phrase of the map that starts at the node, or null */
    @Nullable
    public PhraseReplacement findRule(Node node, Map<String, List<PhraseReplacement>> byFirstWord) {
      List<PhraseReplacement> candidates = new ArrayList<>(byFirstWord.getOrDefault(node.lowForm(), List.of()));
      if (this == Lemma) {
        for (String lemma : node.lemmaReadings()) {
          String key = lemma.toLowerCase(Locale.ROOT);
          if (!key.equals(node.lowForm())) candidates.addAll(byFirstWord.getOrDefault(key, List.of()));
        }
      }
      PhraseReplacement best = null;
      for (PhraseReplacement candidate : candidates) {
        if ((best == null || candidate.tokenCount() > best.tokenCount()) && matchesAt(node, candidate)) best = candidate;
      }
      return best;
    }

    private boolean matchesAt(Node node, PhraseReplacement candidate) {
      List<Node> nodes = node.tree().nodes();
      String[] words = candidate.words();
      if (node.index + words.length > nodes.size()) return false;
      for (int i = 0; i < words.length; i++) {
        Node each = nodes.get(node.index + i);
        boolean same = each.form().equalsIgnoreCase(words[i]) ||
                       this == Lemma && each.lemmaReadings().stream().anyMatch(words[i]::equalsIgnoreCase);
        if (!same) return false;
      }
      return true;
    }
  }

  private String[] words() {
    return phrase.split(" ");
  }

  public int tokenCount() {
    return words().length;
  }

  /** The phrases keyed by their first word in lower case */
  public static Map<String, List<PhraseReplacement>> parseLines(List<String> lines) {
    Map<String, List<PhraseReplacement>> result = new LinkedHashMap<>();
    for (Map.Entry<String, List<String>> entry : WordSet.multiValueMap(lines).entrySet()) {
      PhraseReplacement replacement = new PhraseReplacement(entry.getKey(), entry.getValue());
      result.computeIfAbsent(replacement.words()[0].toLowerCase(Locale.ROOT), __ -> new ArrayList<>()).add(replacement);
    }
    return result;
  }
}
