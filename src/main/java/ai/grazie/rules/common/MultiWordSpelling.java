package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Known multi-word phrases (the language's multi-word spelling lists) written in another case, or
 * with their parts split or joined differently, as "new york" or "wellbeing". Fixes that change
 * more than the case are typo fixes, skipped where the skip pattern matches the phrase's first word.
 */
public class MultiWordSpelling {
  /** Short words are too ambiguous for typo fixes */
  public static final NodePattern DEFAULT_SKIP_TYPO_FIXES = N.form(".{1,2}");

  private static final int MAX_TOKENS = 6;
  private final KnownPhrases knownPhrases;
  private final NodePattern skipTypoFixes;

  public MultiWordSpelling(KnownPhrases knownPhrases) {
    this(knownPhrases, DEFAULT_SKIP_TYPO_FIXES);
  }

  private MultiWordSpelling(KnownPhrases knownPhrases, NodePattern skipTypoFixes) {
    this.knownPhrases = knownPhrases;
    this.skipTypoFixes = skipTypoFixes;
  }

  public MultiWordSpelling skipTypoFixes(NodePattern skip) {
    return new MultiWordSpelling(knownPhrases, skip);
  }

  /** Typo fixes are made where the pattern matches, even where the skip pattern does too */
  public MultiWordSpelling allowTypoFixes(NodePattern allowed) {
    return new MultiWordSpelling(knownPhrases, skipTypoFixes.andNot(allowed));
  }

  /**
   * @param typoMessage the message for a typo fix, "%s" being the phrase
   * @param caseMessage the message for a case fix
   */
  public NodePattern pattern(String typoMessage, String caseMessage) {
    Map<String, String> byKey = new HashMap<>();
    for (String file : knownPhrases.multiWordFiles()) {
      for (KnownPhrases.Phrase phrase : knownPhrases.phrasesFromFile(file)) {
        if (phrase.phrase().matches(".*[\\s-].*")) byKey.putIfAbsent(key(phrase.phrase()), phrase.phrase());
      }
    }
    return N.and((node, match) -> {
      List<Node> nodes = node.tree().nodes();
      String text = node.tree().text();
      for (int last = Math.min(nodes.size(), node.index + MAX_TOKENS) - 1; last >= node.index; last--) {
        Node end = nodes.get(last);
        String written = text.substring(node.startOffset(), end.endOffset());
        String known = byKey.get(key(written));
        if (known == null) continue;
        if (known.equals(written)) return null;
        boolean caseOnly = known.equalsIgnoreCase(written);
        if (!caseOnly && skipTypoFixes.matches(node)) return null;
        return match.withCorrector(NodeCorrector.replaceNodes(node, end, known)).withReportedNodes(node, end)
          .withMessage((caseOnly ? caseMessage : typoMessage).formatted(known));
      }
      return null;
    });
  }

  /** The phrase lowercased, without spaces and hyphens */
  private static String key(String phrase) {
    return phrase.toLowerCase(Locale.ROOT).replaceAll("[\\s\\p{Z}\\-\u2010\u2011]+", "");
  }
}
