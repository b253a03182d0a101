package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.Map;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Letters typed as the punctuation on the same key of another keyboard layout, as "au?er" for
 * "außer" on a German layout switched to English.
 */
public final class PunctuationTypos {
  private PunctuationTypos() {
  }

  /**
   * A mark between two letters words with no space around it whose replacement by the mapped
   * letter gives a word the spellchecker accepts.
   *
   * @param typos    the mark typed and the letter meant
   * @param language the language code the fixes are batched under
   */
  public static NodePattern findCommonTypos(String messageFormat, Map<String, String> typos, String language) {
    String marks = StreamEx.ofKeys(typos).map(Pattern::quote).joining("|");
    return N.form(marks).noSpaceBefore().noSpaceAfter()
      .directlyAfter(N.form("\\p{L}+")).directlyBefore(N.form("\\p{L}+"))
      .and((node, match) -> {
        Node prev = node.prevNode(), next = node.nextNode();
        String word = prev.form() + typos.get(node.form()) + next.form();
        TreeSupport support = node.tree().treeSupport();
        if (!support.isAcceptedBySpellchecker(word)) return null;
        return match.withCorrector(NodeCorrector.replaceNodes(prev, next, word).batchCapable(language + ".punctuationTypos"))
          .withReportedNodes(prev, next)
          .withMessage(messageFormat.formatted(word));
      });
  }
}
