/*
 * Runs a list of rules over parsed sentence trees and returns their matches in the order of the
 * rules list. The constructor splits the rules into two groups. Pattern rules with a restrictive
 * hint are compiled together into one PatternSet. All other rules are called one by one. Two index
 * arrays map each group's positions back to the full list. checkAsDocument matches each sentence
 * on its own and then passes each document rule the metadata that its own sentence matches
 * recorded.
 */
package ai.grazie.rules;

import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.PatternSet;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

public class RuleSet {
  private final PatternSet hinted;
  public final List<? extends Rule> rules;
  private final List<Rule> nonHinted = new ArrayList<>();
  /**
   * Each array maps a position in the hinted set or in nonHinted to the rule's index in rules. For
   * example, with rules [A, B, C] where only B is hinted, hintedIndexMapping is [1] and
   * nonHintedIndexMapping is [0, 2].
   */
  private final int[] nonHintedIndexMapping, hintedIndexMapping;
  /**
   * True when every rule supports flat trees; only then is the whole hinted set matched against
   * flat trees.
   */
  private final boolean allSupportFlatTrees;

  public RuleSet(List<? extends Rule> rules) {
    this.rules = rules;
    allSupportFlatTrees = rules.stream().allMatch(Rule::supportsFlatTrees);
    
    List<NodePattern> hinted = new ArrayList<>();
    List<String> ids = new ArrayList<>();
    List<Integer> hintedIndexToFull = new ArrayList<>();
    List<Integer> nonHintedIndexToFull = new ArrayList<>();

    for (int i = 0; i < rules.size(); i++) {
      Rule rule = rules.get(i);
      // A flat-tree pattern rule joins the hinted set only if all rules support flat trees,
      // because that is the only case where the set sees flat trees. Otherwise it stays non-hinted
      // and gets flat trees of its own. A hint that allows everything filters nothing, so such
      // rules also stay non-hinted.
      if (rule instanceof Rule.PatternRule pr && !pr.pattern().hint.allowsEverything() && (allSupportFlatTrees || !pr.supportsFlatTrees())) {
        hintedIndexToFull.add(i);
        hinted.add(pr.pattern());
        ids.add(rule.id);
      } else {
        nonHinted.add(rule);
        nonHintedIndexToFull.add(i);
      }
    }

    this.hinted = new PatternSet(hinted, ids);
    hintedIndexMapping = hintedIndexToFull.stream().mapToInt(Integer::intValue).toArray();
    nonHintedIndexMapping = nonHintedIndexToFull.stream().mapToInt(Integer::intValue).toArray();
  }

  public MatchingResult match(List<Tree> trees) {
    var results = matchSeparately(trees);
    // The indices are dropped and the results are joined in rule order.
    return MatchingResult.concat(results.map(PatternSet.IndexedMatch::match));
  }

  public Stream<PatternSet.IndexedMatch<MatchingResult>> matchSeparately(Tree tree) {
    return matchSeparately(List.of(tree));
  }

  /**
   * Matches each tree as one sentence of a document, then runs the document rules over the whole;
   * the sentence matches that only carry metadata for them are left out.
   */
  public MatchingResult checkAsDocument(List<Tree> trees) {
    // Each tree is matched alone, so the per-sentence results line up by index with trees and with
    // doc.
    List<MatchingResult> perSentence = StreamEx.of(trees).map(t -> match(List.of(t))).toList();
    List<DocumentSentence.Parsed> doc = StreamEx.of(trees)
      .map(t -> new DocumentSentence(t.text(), t.treeSupport().getGrazieLanguage()).withTree(t)).toList();
    Map<Rule, MatchingResult> docMatches = runDocumentRules(doc, perSentence);
    return MatchingResult.concat(StreamEx.of(perSentence).map(MatchingResult::withoutMetadata).append(docMatches.values()));
  }

  /**
   * Gives each document rule the sentences with the metadata its own sentence matches noted,
   * including matches overridden by others. Rules without document matches are left out.
   *
   * @param perSentenceMatches the matches of this set's rules in each sentence of the document
   */
  public Map<Rule, MatchingResult> runDocumentRules(List<DocumentSentence.Parsed> doc, List<MatchingResult> perSentenceMatches) {
    Map<Rule, MatchingResult> result = new LinkedHashMap<>();
    for (Rule rule : rules) {
      // Only document rules run here, in the order of rules, and the LinkedHashMap keeps that
      // order in the result.
      if (!(rule instanceof DocumentRule documentRule)) continue;
      List<DocumentSentence.Analyzed> sentences = new ArrayList<>();
      for (int i = 0; i < doc.size(); i++) {
        DocumentSentence.Parsed parsed = doc.get(i);
        MatchingResult mr = perSentenceMatches.get(i);
        // Only this rule's own matches count, compared by identity, and their metadata is folded
        // from Metadata.EMPTY. A sentence without such matches gets EMPTY. perSentenceMatches
        // needs an entry at every index of doc.
        Metadata metadata = StreamEx.of(mr.matches).append(mr.consistencyMatches).append(StreamEx.of(mr.overridden).map(MatchingResult.OverriddenMatch::match))
          .filter(m -> m.rule() == rule)
          .foldLeft(Metadata.EMPTY, (acc, m) -> acc.merge(m.result().metadata));
        sentences.add(new DocumentSentence.Analyzed(parsed.sentence.text, parsed.tree, intro(doc, i), metadata));
      }
      MatchingResult mr = documentRule.checkDocument(sentences);
      if (!mr.isEmpty()) {
        result.put(rule, mr);
      }
    }
    return result;
  }

  /** The line breaks between the previous sentence and this one, or "" if there are none. */
  private static String intro(List<DocumentSentence.Parsed> doc, int index) {
    if (index == 0) return "";
    String prev = doc.get(index - 1).sentence.text;
    String cur = doc.get(index).sentence.text;
    // Joins the previous text's trailing whitespace with this text's leading whitespace. For
    // example, "Hi.\n" then " Next" gives "\n ", which is kept, while "Hi. " then "Next" gives "
    // ", which becomes "".
    String between = prev.substring(prev.stripTrailing().length()) + cur.substring(0, cur.length() - cur.stripLeading().length());
    return between.contains("\n") ? between : "";
  }

  public Stream<PatternSet.IndexedMatch<MatchingResult>> matchSeparately(List<Tree> trees) {
    List<PatternSet.IndexedMatch<MatchingResult>> results = new ArrayList<>();

    if (hintedIndexMapping.length > 0) {
      // Hinted matches carry their index within the hinted set, not within rules.
      List<PatternSet.IndexedMatch<NodeMatch>> matches = hinted.match(allSupportFlatTrees ? withFlatTrees(trees) : trees);
      if (!matches.isEmpty()) {
        Map<Integer, List<PatternSet.IndexedMatch<NodeMatch>>> byHintedIndex =
          StreamEx.of(matches).groupingBy(PatternSet.IndexedMatch::index);
        for (var entry : byHintedIndex.entrySet()) {
          int ruleIndex = hintedIndexMapping[entry.getKey()];
          Rule.PatternRule rule = (Rule.PatternRule)rules.get(ruleIndex);
          List<RuleMatch> ruleMatches = entry.getValue().stream().map(im -> new RuleMatch(rule, im.match())).toList();
          results.add(new PatternSet.IndexedMatch<>(ruleIndex, MatchingResult.from(ruleMatches)));
        }
      }
    }

    if (!nonHinted.isEmpty()) {
      List<Tree> withFlat = null;
      for (int i = 0; i < nonHinted.size(); i++) {
        Rule rule = nonHinted.get(i);
        // Only pattern rules that support flat trees get flat trees. These are built lazily, at
        // most once per call, and only when such a rule is met.
        boolean needsFlat = rule instanceof Rule.PatternRule && rule.supportsFlatTrees();
        if (needsFlat && withFlat == null) {
          withFlat = withFlatTrees(trees);
        }

        MatchingResult mr = rule.match(needsFlat ? withFlat : trees);
        // Empty results are dropped here; the hinted branch only ever adds rules with at least one
        // match.
        if (!mr.isEmpty()) {
          results.add(new PatternSet.IndexedMatch<>(nonHintedIndexMapping[i], mr));
        }
      }
    }

    // Sorting by full index interleaves both groups back into the order of rules.
    return results.stream().sorted(Comparator.comparing(PatternSet.IndexedMatch::index));
  }
  
  private static List<Tree> withFlatTrees(List<Tree> trees) {
    // A tree without nodes is replaced by its flat tree; every other tree passes unchanged.
    return trees.stream().map(t -> t.nodes().isEmpty() ? t.getFlatTree() : t).toList();
  }
}
