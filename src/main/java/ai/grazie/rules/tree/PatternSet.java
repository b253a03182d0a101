/*
 * Matches many NodePatterns against dependency trees, trying each pattern only on the nodes its
 * hint allows. The constructor files each hint disjunct under one feature as a map from value to
 * the BitSet of pattern indices; patterns with unconstrained hints go into nonHinted. For each
 * tree, matchTree gets a per-tree SentenceIndex through Tree.getCached and marks candidate
 * pattern/node pairs in a flat bit matrix. It then runs matchWithPrevention only on the marked
 * pairs. Each result carries the pattern's position in the constructor list.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.util.LengthPreservingLowerCase;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class PatternSet {
  /**
   * Each map goes from a feature value to the patterns filed under it. They are written only in
   * the constructor and only read afterwards.
   */
  private final Map<String, BitSet> byForm = new HashMap<>();
  private final Map<String, BitSet> bySomeForm = new HashMap<>();
  private final Map<String, BitSet> byLemma = new HashMap<>();
  private final Map<String, BitSet> bySomeLemma = new HashMap<>();
  private final Map<String, BitSet> byHeadRel = new HashMap<>();
  private final Map<String, BitSet> byDepRel = new HashMap<>();
  /**
   * Indices of patterns whose hint allows everything; every node is a candidate for them.
   */
  private final List<Integer> nonHinted = new ArrayList<>();
  private final NodePattern[] patterns;
  private final List<String> ids;
  /**
   * Null when no disjunct was filed under nodeSubstring, so matchTree then skips text
   * normalisation entirely.
   */
  private final @Nullable AhoCorasickDoubleArrayTrie<BitSet> substringTrie;

  /**
   * Static, so the index built for a tree is shared by all PatternSet instances.
   */
  private static final TreeCache<SentenceIndex> indexCache = new TreeCache<>("textIndex", PatternSet::buildIndex) {
    @Override
    protected boolean dependsOnlyOnStructure() {
      return true;
    }
  };

  /**
   * ids runs parallel to patterns: ids.get(i) names pattern i in error messages and in
   * AccessedParameters.ruleId.
   */
  public PatternSet(List<NodePattern> patterns, List<String> ids) {
    this.patterns = new NodePattern[patterns.size()];
    for (int i = 0; i < patterns.size(); i++) {
      this.patterns[i] = patterns.get(i);
    }
    this.ids = ids;

    Map<String, BitSet> bySubstring = new HashMap<>();
    for (int i = 0; i < patterns.size(); i++) {
      PatternHint hint = patterns.get(i).hint;
      if (hint.allowsEverything()) {
        nonHinted.add(i);
      } else {
        List<PatternHint.Disjunct> disjuncts = hint.disjuncts();
        assert !disjuncts.isEmpty();
        // Disjuncts are alternatives, so each one is filed under just one of its features, picked
        // in this priority order. Any of them matching makes the pattern a candidate; the
        // remaining constraints are checked by the pattern itself during matching.
        for (PatternHint.Disjunct disjunct : disjuncts) {
          if (disjunct.nodeForm() != null) {
            addHints(byForm, disjunct.nodeForm(), i);
          } else if (disjunct.nodeLemma() != null) {
            addHints(byLemma, disjunct.nodeLemma(), i);
          } else if (disjunct.nodeSubstring() != null) {
            addHints(bySubstring, disjunct.nodeSubstring(), i);
          } else if (disjunct.headRel() != null) {
            addHints(byHeadRel, disjunct.headRel(), i);
          } else if (disjunct.depRel() != null) {
            addHints(byDepRel, disjunct.depRel(), i);
          } else if (disjunct.someForm() != null) {
            addHints(bySomeForm, disjunct.someForm(), i);
          } else if (disjunct.someLemma() != null) {
            addHints(bySomeLemma, disjunct.someLemma(), i);
          } else {
            // An all-null disjunct would be unconstrained, and such hints are expected to arrive
            // as PatternHint.ALLOW_ANYTHING, which goes to nonHinted above.
            throw new IllegalStateException("Every disjunct is expected to have some info");
          }
        }
      }
    }

    if (bySubstring.isEmpty()) {
      substringTrie = null;
    } else {
      substringTrie = new AhoCorasickDoubleArrayTrie<>();
      substringTrie.build(bySubstring);
    }
  }

  private static void addHints(Map<String, BitSet> map, String[] hints, int patternIndex) {
    for (String s : hints) {
      map.computeIfAbsent(s, __ -> new BitSet()).set(patternIndex);
    }
  }

  public List<IndexedMatch<NodeMatch>> match(List<Tree> trees) {
    List<IndexedMatch<NodeMatch>> result = new ArrayList<>();
    for (Tree tree : trees) {
      result.addAll(matchTree(tree));
    }
    return result;
  }

  public List<IndexedMatch<NodeMatch>> matchTree(Tree tree) {
    List<Node> nodes = tree.nodes();
    int nodeCount = nodes.size();
    // The early return also keeps nodeCount non-zero for the division and modulo in matchByMatrix.
    if (nodeCount == 0) return List.of();

    SentenceIndex index = tree.getCached(indexCache);

    // Bit i*nodeCount+n means that pattern i is a candidate at node n. With 3 nodes, pattern 2 at
    // node 1 is bit 7.
    BitSet matrix = new BitSet(patterns.length * nodeCount);
    fillMatrix(matrix, byForm, bySomeForm, nodeCount, index.wordNodes);
    fillMatrix(matrix, byLemma, bySomeLemma, nodeCount, index.lemmaNodes);
    // Relations have no sentence-level variant, so an empty sentence map is passed.
    fillMatrix(matrix, byHeadRel, Map.of(), nodeCount, index.headRelNodes);
    fillMatrix(matrix, byDepRel, Map.of(), nodeCount, index.depRelNodes);
    if (substringTrie != null) {
      // The normalised text keeps the length of tree.text(), so trie offsets can index
      // startToNodeIndex directly. Offsets that are not covered by any node hold -1 and are
      // skipped.
      substringTrie.parseText(normalizedText(tree), (begin, end, ruleIndices) -> {
        int nodeIndex = index.startToNodeIndex[begin];
        if (nodeIndex >= 0) {
          // the match is attributed to the node covering its start offset
          for (int i = ruleIndices.nextSetBit(0); i >= 0; i = ruleIndices.nextSetBit(i+1)) {
            matrix.set(i * nodeCount + nodeIndex);
          }
        }
      });
    }

    // Hint-free patterns get their whole row, so they are tried on every node.
    for (int i : nonHinted) {
      matrix.set(i * nodeCount, i * nodeCount + nodeCount);
    }
    return matchByMatrix(nodes, nodeCount, matrix, tree);
  }

  /**
   * Wherever a node's form differs from its raw form and is no longer, the raw span is replaced by
   * the form padded with '\0' up to the raw length. A raw form of 5 chars and a form of 3 chars
   * become the form plus 2 NULs, so later offsets do not shift. Forms longer than their raw text
   * are left unreplaced. The text is copied lazily, at most once per call.
   */
  private static LengthPreservingLowerCase normalizedText(Tree tree) {
    String text = tree.text();
    StringBuilder sb = null;
    for (Node node : tree.nodes()) {
      String form = node.form();
      String rawForm = node.rawForm();
      if (!rawForm.equals(form) && rawForm.length() >= form.length()) {
        if (sb == null) {
          sb = new StringBuilder(text);
        }
        sb.replace(node.startOffset(), node.endOffset(), form + "\0".repeat(rawForm.length() - form.length()));
      }
    }
    return new LengthPreservingLowerCase(sb != null ? sb : text);
  }

  /**
   * While each pattern runs, AccessedParameters.current().ruleId is set to that pattern's id, and
   * the previous value is restored in finally. Any failure is rethrown with the pattern id and the
   * tree language attached.
   */
  private List<IndexedMatch<NodeMatch>> matchByMatrix(List<Node> nodes, int nodeCount, BitSet matrix, Tree tree) {
    AccessedParameters current = AccessedParameters.current();
    String prevId = current == null ? null : current.ruleId;
    int patternIndex = 0;
    try {
      List<IndexedMatch<NodeMatch>> results = new ArrayList<>();
      // Rows are patterns, so results come out ordered by pattern index and then by node. With
      // nodeCount 3, bit 7 decodes to pattern 2, node 1.
      for (int i = matrix.nextSetBit(0); i >= 0; i = matrix.nextSetBit(i+1)) {
        patternIndex = i / nodeCount;
        Node node = nodes.get(i % nodeCount);
        NodePattern pattern = patterns[patternIndex];
        if (current != null) {
          current.ruleId = ids.get(patternIndex);
        }
        // Every marked pair is only a candidate; a null result means the full pattern did not
        // match.
        NodeMatch nodeMatch = pattern.matchWithPrevention(node, NodeMatch.EMPTY);
        if (nodeMatch != null) {
          results.add(new IndexedMatch<>(patternIndex, nodeMatch));
        }
      }
      return results;
    }
    catch (Throwable t) {
      throw new RuntimeException("While processing " + ids.get(patternIndex) + " in " + tree.language(), t);
    }
    finally {
      if (current != null) {
        current.ruleId = prevId;
      }
    }
  }

  /**
   * Only values that actually occur in the sentence are looked up. Node-level patterns get just
   * the nodes carrying the value. Sentence-level patterns get their whole row, because the value
   * occurs somewhere in the sentence.
   */
  private static void fillMatrix(BitSet matrix, Map<String, BitSet> nodeMap, Map<String, BitSet> sentenceMap,
                                 int nodeCount, Map<String, BitSet> index) {
    for (Map.Entry<String, BitSet> entry : index.entrySet()) {
      BitSet ruleIndices = nodeMap.get(entry.getKey());
      if (ruleIndices != null) {
        for (int i = ruleIndices.nextSetBit(0); i >= 0; i = ruleIndices.nextSetBit(i+1)) {
          BitSet nodeIndices = entry.getValue();
          for (int ni = nodeIndices.nextSetBit(0); ni >= 0; ni = nodeIndices.nextSetBit(ni+1)) {
            matrix.set(i * nodeCount + ni);
          }
        }
      }
      ruleIndices = sentenceMap.get(entry.getKey());
      if (ruleIndices != null) {
        for (int i = ruleIndices.nextSetBit(0); i >= 0; i = ruleIndices.nextSetBit(i+1)) {
          matrix.set(i * nodeCount, i * nodeCount + nodeCount);
        }
      }
    }
  }

  private static SentenceIndex buildIndex(Tree tree) {
    List<Node> nodes = tree.nodes();
    int nodeCount = nodes.size();
    // Serves only as an initial capacity for the relation maps.
    int headRelCountEstimate = Math.min(20, nodeCount);
    Map<String, BitSet> wordNodes = new HashMap<>(nodeCount);
    Map<String, BitSet> lemmaNodes = new HashMap<>(nodeCount * 2);
    Map<String, BitSet> headRelNodes = new HashMap<>(headRelCountEstimate);
    Map<String, BitSet> depRelNodes = new HashMap<>(headRelCountEstimate);
    // Every character offset inside a node's span maps to that node, not just its start. If spans
    // overlap, the later node overwrites the earlier one.
    int[] startToNodeIndex = new int[tree.text().length()];
    Arrays.fill(startToNodeIndex, -1);
    Function<String, BitSet> newBitSet = __ -> new BitSet(nodeCount);
    for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++) {
      Node node = nodes.get(nodeIndex);
      Arrays.fill(startToNodeIndex, node.startOffset(), node.endOffset(), nodeIndex);
      wordNodes.computeIfAbsent(node.lowForm(), newBitSet).set(nodeIndex);
      // A node is indexed under its own relation to its head.
      headRelNodes.computeIfAbsent(node.headRelation(), newBitSet).set(nodeIndex);
      int headIndex = node.headIndex;
      if (headIndex >= 0) {
        // The head, not the dependent, is indexed here, so a depRel hint selects nodes that have a
        // dependent with that relation. Negative head indices are skipped.
        depRelNodes.computeIfAbsent(node.headRelation(), newBitSet).set(headIndex);
      }
      for (String lemma : node.lemmaReadings()) {
        // Every lemma reading is lowercased with Locale.ROOT, the same way PatternHint lowercases
        // lemma hints.
        lemmaNodes.computeIfAbsent(lemma.toLowerCase(Locale.ROOT), newBitSet).set(nodeIndex);
      }
    }
    return new SentenceIndex(wordNodes, lemmaNodes, headRelNodes, depRelNodes, startToNodeIndex);
  }

  private record SentenceIndex(Map<String, BitSet> wordNodes, Map<String, BitSet> lemmaNodes, Map<String, BitSet> headRelNodes,
                               Map<String, BitSet> depRelNodes, int[] startToNodeIndex) {
  }

  /**
   * index is the pattern's position in the constructor's list.
   */
  public record IndexedMatch<T>(int index, T match) {}
}
