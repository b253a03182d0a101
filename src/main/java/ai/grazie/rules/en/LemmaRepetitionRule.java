/*
 * Flags a lemma used too densely across a text. match flattens the nodes of all sentences into one
 * token list without auxiliaries and keeps, for each lemma, a sorted set of token indices with at
 * most one index per sentence. findRepeatedLemma reports a lemma once its third most recent index
 * lies fewer than 20 tokens back. A report is made at most once per sentence and clears that
 * lemma's history, so counting restarts.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LemmaRepetitionRule extends Rule {
  /**
   * Excluded tokens: function-word relations, pronouns, numbers, wh-words, a few frequent lemmas,
   * 'going', periods, and a word glued to a following hyphen.
   */
  final static NodePattern auxiliaries = NodePattern.or(
    NodePattern.N.withHeadRelation("punct|case|mark|cc|compound:prt|det|aux.*|cop|flat"),
    NodePattern.N.pos("PRP.*|CD|W.*"),
    NodePattern.N.lemma("be|have|not|this|that|as|sic"),
    NodePattern.N.form("going|\\."),
    NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE)
  );

  LemmaRepetitionRule() {
    super("Style.LEMMA_REPETITION", "A word repeated too often", "Check for words repeated again and again, where using synonyms or rephrasing might make reading more entertaining.", null, new Example("I said yes. He said no. Then I <b>said</b> maybe.", "The word 'say' is repeated too often. Consider rephrasing the text."));
  }

  @Override
  public boolean isEnabledByDefault(RuleClient client) {
    return false;
  }

  @NotNull
  @Override
  public MatchingResult match(List<Tree> sentences) {
    List<RuleMatch> matches = new ArrayList<>();
    // Indices refer to this filtered list, so the 20-token window spans sentence boundaries and
    // ignores excluded tokens.
    List<Node> tokens = StreamEx.of(sentences).flatCollection(Tree::nodes).filter(n -> !auxiliaries.matches(n)).toList();
    Map<String, TreeSet<Integer>> lemma2Indices = new HashMap<>();
    Tree lastReportedTree = null;
    for (int i = 0; i < tokens.size(); i++) {
      var token = tokens.get(i);
      if (CommonPatterns.capitalized.matches(token)) continue;

      List<String> lemmas = lemmas(token);
      for (String lemma : lemmas) {
        var indices = lemma2Indices.computeIfAbsent(lemma, __ -> new TreeSet<>());
        // count each lemma at most once per sentence
        if (indices.isEmpty() || tokens.get(indices.last()).tree() != token.tree()) {
          indices.add(i);
        }
      }
      String lemma = findRepeatedLemma(lemma2Indices, i, lemmas);
      if (lemma != null) {
        // Only the first hit in a sentence is reported; later hits in that sentence still reset
        // their lemma.
        if (lastReportedTree != token.tree()) {
          lastReportedTree = token.tree();
          NodeMatch match = NodeMatch.EMPTY.withAnchor(token).withMessage("The word '" + lemma + "' is repeated too often. Consider rephrasing the text.")
            .withActions(ActionSuggestion.REPHRASE);
          matches.add(new RuleMatch(this, match));
        }
        lemma2Indices.remove(lemma);
      }
    }
    return MatchingResult.from(matches);
  }

  @Nullable
  private static String findRepeatedLemma(Map<String, TreeSet<Integer>> lemma2Indices, int index, List<String> lemmas) {
    // Returns the first of the token's lemmas that qualifies. With indices {3, 10, 15} at index
    // 15, the third most recent is 3 and 15 - 3 = 12 < 20, so the lemma is returned; {3, 10, 30}
    // at 30 gives a gap of 27 and no hit.
    return StreamEx.of(lemmas).findFirst(lemma -> {
      var indices = lemma2Indices.get(lemma);
      if (indices.size() >= 3) {
        // the third most recent occurrence must be close to the current token
        Iterator<Integer> iterator = indices.descendingIterator();
        iterator.next();
        iterator.next();
        int third = iterator.next();
        return index - third < 20;
      }
      return false;
    }).orElse(null);
  }

  private static List<String> lemmas(Node token) {
    // The form 'people' counts as its own lemma; other tokens may give several readings, and each
    // is tracked separately.
    if (token.hasForm("people")) {
      return List.of("people");
    }
    return token.lemmaReadings();
  }
}
