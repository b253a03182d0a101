package ai.grazie.rules.tree;

import ai.grazie.nlp.langs.Language;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the places where a parser most likely built a wrong tree, by patterns whose messages say why.
 * Rules honoring crazy parses (see {@link NodePattern#nonCrazy()}) don't report matches touching such nodes.
 */
public class CrazyParseDetector {
  private final Language language;
  private final List<NodePattern> patterns;

  public CrazyParseDetector(Language language, NodePattern... patterns) {
    this.language = language;
    this.patterns = List.of(patterns);
  }

  public CrazyParses findCrazyParses(Tree tree) {
    Map<Integer, String> messages = new HashMap<>();
    for (Node node : tree.nodes()) {
      for (NodePattern pattern : patterns) {
        NodeMatch match = pattern.match(node);
        if (match != null) {
          String message = match.message() != null ? match.message() : "crazy parse at " + node.form();
          messages.putIfAbsent(node.index, message);
          for (Node touched : match.touchedNodes()) {
            messages.putIfAbsent(touched.index, message);
          }
        }
      }
    }
    return new CrazyParses(messages);
  }

  @Override
  public String toString() {
    return "CrazyParseDetector(" + language + ")";
  }

  /**
   * The suspicious nodes of one tree, by index, so the tree variants with other parameters share them.
   */
  public static final class CrazyParses {
    private final Map<Integer, String> messages;

    CrazyParses(Map<Integer, String> messages) {
      this.messages = messages;
    }

    /**
     * @return why the node's parse is suspicious, or null if it isn't
     */
    public @Nullable String getCrazyMessage(Node node) {
      return messages.get(node.index);
    }

    public boolean isEmpty() {
      return messages.isEmpty();
    }
  }
}
