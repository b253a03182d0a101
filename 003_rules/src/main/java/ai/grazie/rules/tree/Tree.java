package ai.grazie.rules.tree;

import ai.grazie.nlp.patterns.RegexPattern;
import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer;
import ai.grazie.nlp.tokenizer.Tokenizer;
import ai.grazie.nlp.tokenizer.retokenizer.PatternRetokenizer;
import ai.grazie.nlp.tokenizer.retokenizer.pattern.PatternRetokenizers;
import ai.grazie.rules.util.CharUtil;

import cloud.jetbrains.sdk.ml.ner.client.model.Annotation;
import cloud.jetbrains.sdk.ml.ner.client.model.Range;
import cloud.jetbrains.sdk.ml.ner.client.model.SentenceWithNERAnnotations;
import cloud.jetbrains.sdk.ml.tree.client.model.ConfidenceMetrics;
import cloud.jetbrains.sdk.ml.tree.client.model.SentenceWithTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kotlin.text.StringsKt;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.Language;

/**
 * An annotated syntax tree of a sentence.
 * The tree may also carry parameter values that select among alternative readings of its nodes.
 */
@NullMarked
public class Tree {
  private final TreeSupport treeSupport;
  private final String sentenceText;
  private final TreeStructure structure;
  private final List<Node> nodes;
  private final int startOffset;
  /**
   * All currently known parameter values that select various finegrained sets of tree nodes.
   */
  @VisibleForTesting
  public final ParameterValues parameterValues;
  private final boolean flat;
  private final boolean local;
  @VisibleForTesting
  public final @Nullable ConfidenceMetrics confidenceMetrics;
  final List<Annotation> namedEntities;
  /** Stub highlighter support: the sentence to stub and the respective parsed tree */
  @ApiStatus.Internal
  public final @Nullable StubbedSentence stubbed;
  private final List<Tree> alternatives;
  private final Map<TreeCache, TreeCache.CachedData> cache = new HashMap<>();
  /**
   * A one-element array rather than a plain field, so that withParameters can hand the same slot
   * to the derived tree. Crazy-parse results computed on either tree then become visible to both,
   * because parameter values do not change the structure.
   */
  private CrazyParseDetector.@Nullable CrazyParses [] crazyParses = new CrazyParseDetector.CrazyParses[]{null};

  static Tree build(TreeSupport treeSupport, SentenceWithTree conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    List<String> tokens = prepareTokens(treeSupport, conllu.getTree(), conllu.getText());
    return build(treeSupport, conllu, ner, treeSupport.tagger.tagTokens(tokens, checkCancelled));
  }

  private static Tree build(TreeSupport treeSupport, SentenceWithTree conllu, @Nullable SentenceWithNERAnnotations ner, List<Token> tagged) {
    String text = conllu.getText();
    List<cloud.jetbrains.sdk.ml.tree.client.model.Node> tree = conllu.getTree();
    // Larger trees become empty trees, because head indices are stored as shorts.
    if (tree.size() > Short.MAX_VALUE) {
      tree = List.of(); // head indices are stored as shorts
    }

    List<Token> tokens = new ArrayList<>(tree.size());
    TreeStructure structure = new TreeStructure(tree.size());
    int taggedIndex = 0;
    Map<String, Integer> id2Index = new HashMap<>(tree.size());
    for (int i = 0; i < tree.size(); i++) {
      id2Index.put(tree.get(i).getId(), i);
    }
    int prevEnd = tree.isEmpty() ? 0 : tree.getFirst().getRange().getStart();
    for (int i = 0; i < tree.size(); i++) {
      cloud.jetbrains.sdk.ml.tree.client.model.Node arc = tree.get(i);
      String head = arc.getHeadId();
      if (arc.getId().equals(head)) {
        throw new AssertionError("Cyclic tree!");
      }
      // Head id "0" marks the root, which is stored as head index -1.
      Integer headIndex = "0".equals(arc.getHeadId()) ? Integer.valueOf(-1) : id2Index.get(arc.getHeadId());
      if (headIndex == null) {
        throw new AssertionError("Unknown head id " + arc.getHeadId() + " among " + StreamEx.of(tree).map(n -> n.getId()).toList());
      }
      cloud.jetbrains.sdk.ml.tree.client.model.TextRange range = arc.getRange();
      int start = range.getStart(), end = range.getEndExclusive();
      String raw = text.substring(start, end);
      // prepareTokens emitted an extra token for every gap between tree nodes, so the tagged list
      // is longer than the tree. Skip that gap token here to keep both lists aligned. The two
      // loops must use the same gap rule, or readings land on the wrong nodes.
      if (start > prevEnd) {
        taggedIndex++; // account for the skipped token in a pretokenized sent
      }
      // Relies on the tagger returning exactly one token per input string, in order.
      tokens.add(new Token(start, treeSupport.tagger.normalizeToken(raw), raw, tagged.get(taggedIndex++).readings));
      prevEnd = end;
      structure.headRels[i] = headIndex == -1 ? HeadRelations.internKnown("root") : HeadRelations.internDynamic(arc.getDependency());
      structure.headIndices[i] = headIndex.shortValue();
    }

    Tree result = new Tree(
      treeSupport, text, tokens, structure, 0, new ParameterValues(Map.of()), false, false, List.of(), null, conllu.getConfidenceMetrics(), List.of()
    );
    if (ner != null) {
      assert conllu.getText().equals(ner.getText());
      // Shifts NER ranges by the tree's start offset. Here that offset is always 0, so the ranges
      // stay unchanged.
      return result.withNamedEntities(ner.getAnnotations().stream()
        .map(a -> new Annotation(new Range(a.getRange().getStart() - result.startOffset(), a.getRange().getEndExclusive() - result.startOffset()), a.getLabel()))
        .toList());
    }
    return result;
  }

  private static List<String> prepareTokens(TreeSupport support, List<cloud.jetbrains.sdk.ml.tree.client.model.Node> tree, String text) {
    List<String> result = new ArrayList<>();
    // prevEnd starts at the first node, so text before the first node never becomes a gap token.
    int prevEnd = tree.isEmpty() ? 0 : tree.getFirst().getRange().getStart();
    for (cloud.jetbrains.sdk.ml.tree.client.model.Node node : tree) {
      int start = node.getRange().getStart();
      if (start > prevEnd) { // add the skipped text between tree nodes as a separate token
        // Gap text is passed to the tagger raw, not normalized.
        result.add(text.substring(prevEnd, start));
      }
      int end = node.getRange().getEndExclusive();
      result.add(support.tagger.normalizeToken(text.substring(start, end)));
      prevEnd = end;
    }
    return result;
  }

  /**
   * The flat tree is rebuilt from the text alone. It then receives this tree's stubbed flat tree,
   * start offset and parameters, so it is interchangeable with this tree for offsets and parameter
   * lookups.
   */
  private static final TreeCache<Tree> flatTree = new TreeCache<>("flatTree", t -> {
    Tree tree = createFlatTree(t.treeSupport, t.sentenceText, null).withStartOffset(t.startOffset);
    if (t.stubbed != null) {
      tree = tree.withStubbed(new StubbedSentence(t.stubbed.sentence(), t.stubbed.tree().getFlatTree()));
    }
    return tree.withParameters(t.parameterValues);
  });

  public Tree getFlatTree() {
    // Already-flat trees and texts judged unsuitable return this tree itself.
    return !flat && flatTreeMakesSense() ? getCached(flatTree) : this;
  }

  private boolean flatTreeMakesSense() {
    // only for text with letters or digits, or with more than two non-space chars
    return sentenceText.chars().anyMatch(Character::isLetterOrDigit) || sentenceText.chars().filter(c -> !CharUtil.isAnySpace((char) c)).count() > 2;
  }

  /**
   * Create a tree with all tokens attached to a single root (the first non-punctuation token).
   * If all tokens are punctuation, the tree is empty.
   */
  public static Tree createFlatTree(TreeSupport treeSupport, CharSequence text, @Nullable Runnable checkCancelled) {
    // Over 1500 characters after trimming, no tokens are produced and the flat tree is empty. The
    // limit also keeps every token index within short range for the casts below.
    List<String> tokenized = StringsKt.trim(text).length() > 1500
      ? List.of() // too long to tokenize
      : createTokenizer(treeSupport).tokenize(text).stream().map(token -> token.getToken()).toList();
    List<Token> tagged = treeSupport.tagger.tagTokens(tokenized, checkCancelled);
    List<Token> normalized = new ArrayList<>(tagged.size());
    // Offsets accumulate raw lengths, including those of the skipped whitespace tokens. That way
    // each offset points into the text, provided the tokens together cover it contiguously.
    int offset = 0;
    for (Token token : tagged) {
      String raw = token.rawForm;
      if (!isWhitespace(token.form)) {
        normalized.add(new Token(offset, treeSupport.tagger.normalizeToken(raw), raw, token.readings));
      }
      offset += raw.length();
    }
    List<Token> tokens = new ArrayList<>();
    TreeStructure structure = new TreeStructure(0);
    if (!normalized.isEmpty()) {
      Predicate<Token> isPunct = t -> CharUtil.onlyPunctuation.matcher(t.form).matches();
      // rootIndex is -1 when every token is punctuation. In that case no nodes are created and the
      // structure keeps size 0.
      short rootIndex = (short) StreamEx.of(normalized).indexOf(isPunct.negate()).orElse(-1);
      if (rootIndex >= 0) {
        structure = new TreeStructure(normalized.size());
        for (int i = 0; i < normalized.size(); i++) {
          Token token = normalized.get(i);
          String rel = i == rootIndex ? "root" : isPunct.test(token) ? "punct" : "flat_dep";
          tokens.add(token);
          structure.headRels[i] = HeadRelations.internKnown(rel);
          // Every non-root token, punctuation included, hangs directly from the root.
          structure.headIndices[i] = i == rootIndex ? (short)-1 : rootIndex;
        }
      }
    }
    return new Tree(treeSupport, text.toString(), tokens, structure, 0, new ParameterValues(Map.of()), true, true, List.of(), null, null, List.of());
  }

  /**
   * Splits at a hyphen or non-breaking hyphen that touches a letter or digit. For example,
   * "well-known" becomes "well", "-" and "known". The zero-width split keeps every character, so
   * the running start stays correct.
   */
  private static final Pattern hyphenWordBoundary = Pattern.compile("(?<=\\p{Alnum})(?=[-\u2011])|(?<=[-\u2011])(?=\\p{Alnum})", Pattern.UNICODE_CHARACTER_CLASS);
  /**
   * Keeps identifiers like "foo_bar1" as a single token.
   */
  private static final RegexPattern underscoreIdentifier =  new RegexPattern("[\\p{L}\\p{N}]+(?:_[\\p{L}\\p{N}]+)+");

  private static Tokenizer createTokenizer(TreeSupport treeSupport) {
    NonDestructiveTokenizer languageTokenizer = new NonDestructiveTokenizer() {
      @Override
      public List<Tokenizer.Token> tokenize(CharSequence text) {
        // Offsets are the running sum of token lengths. This assumes the word tokenizer returns
        // pieces that concatenate back to the full text.
        int start = 0;
        List<Tokenizer.Token> result = new ArrayList<>();
        for (String ltToken : treeSupport.language().getWordTokenizer().tokenize(text.toString())) {
          for (String token : hyphenWordBoundary.split(ltToken)) {
            result.add(new Tokenizer.Token(token, new ai.grazie.text.TextRange(start, start + token.length())));
            start += token.length();
          }
        }
        return result;
      }
    };
    // URLs are retokenized last, over the underscore-identifier and word tokens.
    return new PatternRetokenizers.URL(new PatternRetokenizer(underscoreIdentifier, languageTokenizer));
  }

  private static boolean isWhitespace(String s) {
    return s.chars().allMatch(c -> CharUtil.isAnySpace((char) c));
  }

  private Tree(
    TreeSupport treeSupport, String sentenceText, List<? extends Token> tokens,
    TreeStructure structure, int startOffset, ParameterValues values, boolean flat, boolean local, List<Annotation> namedEntities,
    @Nullable StubbedSentence stubbed, @Nullable ConfidenceMetrics confidenceMetrics, List<Tree> alternatives
  ) {
    assert startOffset >= 0;
    this.treeSupport = treeSupport;
    this.sentenceText = sentenceText;
    this.startOffset = startOffset;
    this.parameterValues = values;
    this.flat = flat;
    // Every flat tree is also local.
    this.local = flat || local;
    this.structure = structure;
    this.namedEntities = namedEntities;
    this.confidenceMetrics = confidenceMetrics;
    List<Node> nodes = new ArrayList<>(tokens.size());
    // Dependents are collected in node index order. A head index of -1 (the root) adds no
    // dependent.
    List<ArrayList<Node>> dependents = new ArrayList<>(tokens.size());
    for (int i = 0; i < tokens.size(); i++) {
      dependents.add(new ArrayList<>());
    }
    for (int i = 0; i < tokens.size(); i++) {
      short headIndex = structure.headIndices[i];
      Node node = new Node(this, tokens.get(i), structure.headRels[i], i, headIndex);
      if (headIndex >= 0) {
        dependents.get(headIndex).add(node);
      }
      nodes.add(node);
    }
    for (int i = 0; i < nodes.size(); i++) {
      ArrayList<Node> deps = dependents.get(i);
      // Trimmed to save memory, and an empty list is replaced with the shared List.of().
      deps.trimToSize();
      nodes.get(i).dependents = deps.isEmpty() ? List.of() : deps;
    }
    this.nodes = nodes;
    this.stubbed = stubbed;
    // Alternatives must agree with this tree on text, offset, node count, parameters and presence
    // of a stubbed tree. This is checked only when assertions are enabled.
    for (Tree alternative : alternatives) {
      assert alternative.sentenceText.equals(sentenceText);
      assert alternative.startOffset == startOffset;
      assert alternative.nodes.size() == nodes.size();
      assert alternative.parameterValues.equals(parameterValues);
      assert Objects.equals(alternative.stubbed != null, stubbed != null);
    }
    this.alternatives = alternatives.isEmpty() ? List.of() : alternatives;
  }

  Tree replaceToken(Node node, List<Reading> newReadings, String newForm, String newRawForm) {
    // initialReadings keeps the very first readings across repeated replacements, not just the
    // readings before the latest change.
    Token token = new Token(node.startOffset(), newForm, newRawForm, newReadings, node.initialReadings == null ? node.tokenReadings() : node.initialReadings);
    // Nodes are reused as the token data of the new tree, and only the replaced index gets a new
    // Token.
    List<Token> newTokens = new ArrayList<>(nodes);
    newTokens.set(node.index, token);
    return new Tree(treeSupport, sentenceText, newTokens, structure, startOffset, parameterValues, flat, local, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * Return a tree with a different structure, where some nodes have their head changed.
   * Note that this will leave the flat tree flag as is. To change it, use {@link #withReorganizedStructure(Map, boolean)}.
   *
   * @param transformations a map where key is the index of the node to transform, and value is what its new head would be
   */
  public Tree withReorganizedStructure(Map<Integer, NodeDependency> transformations) {
    return withReorganizedStructure(transformations, flat);
  }

  /**
   * Return a tree with a different structure, where some nodes have their head changed.
   * @param transformations a map where key is the index of the node to transform, and value is what its new head would be
   * @param flat whether the new tree will be flat
   */
  public Tree withReorganizedStructure(Map<Integer, NodeDependency> transformations, boolean flat) {
    if (transformations.isEmpty() && this.flat == flat) return this;

    // The arrays are cloned because trees built by withStructure and the other with-methods share
    // the same structure arrays.
    TreeStructure newStructure = new TreeStructure(structure.headRels.clone(), structure.headIndices.clone());
    for (Map.Entry<Integer, NodeDependency> entry : transformations.entrySet()) {
      int nodeIndex = entry.getKey();
      if (nodeIndex < 0 || nodeIndex >= nodes.size()) {
        throw new IllegalArgumentException("Invalid node index: " + nodeIndex);
      }
      NodeDependency newDep = entry.getValue();
      newStructure.headRels[nodeIndex] = HeadRelations.internDynamic(newDep.headRelation);
      // The head index is cast to short without range checks. Use -1 to make a node the root.
      newStructure.headIndices[nodeIndex] = (short) newDep.headIndex;
    }

    return withStructure(newStructure, flat);
  }

  /**
   * The dependency of a single node.
   * @param headIndex the index of the head node, or -1 if the newly attached node is going to be the root
   * @param headRelation the name of the new head relation (internally via {@link HeadRelations})
   */
  public record NodeDependency(int headIndex, String headRelation) {}

  /**
   * Return a tree with a completely different structure, retaining the same nodes (though maybe with different dependents order).
   * @param headIndices head indexes in the same order as in {@link #nodes()}. Each element must be a valid index in the same array, except one item which must be -1
   * @param headRelations the head relation names in the same order as in {@link #nodes()}
   * @param flat whether the new tree will be flat
   */
  public Tree withReorganizedStructure(int[] headIndices, String[] headRelations, boolean flat) {
    int size = nodes.size();
    if (headIndices.length != size || headRelations.length != size) {
      throw new IllegalArgumentException("Dependency arrays must match the node count: " + size);
    }

    // An empty tree with an unchanged flat flag is returned as is.
    if (size == 0 && this.flat == flat) {
      return this;
    }

    TreeStructure newStructure = new TreeStructure(size);
    for (int i = 0; i < size; i++) {
      newStructure.headRels[i] = HeadRelations.internDynamic(headRelations[i]);
      newStructure.headIndices[i] = (short)headIndices[i];
    }

    return withStructure(newStructure, flat);
  }

  private Tree withStructure(TreeStructure structure, boolean flat) {
    return new Tree(treeSupport, sentenceText, nodes, structure,
                    startOffset, parameterValues, flat, local, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * @return a tree with the same structure and parameter values but with its start offset (and that of its stubbed and alternative trees)
   * increased by the given amount
   */
  public Tree withStartOffset(int startOffset) {
    // The offset is added, not replaced. A tree at 10 shifted by 5 ends at 15, and the stubbed
    // tree and alternatives are shifted by the same amount.
    return new Tree(treeSupport, sentenceText, nodes, structure,
                    this.startOffset + startOffset, parameterValues, flat, local, namedEntities,
                    stubbed == null ? null : stubbed.withStartOffset(startOffset), confidenceMetrics,
                    alternatives.stream().map(t -> t.withStartOffset(startOffset)).toList());
  }

  public Tree withStubbed(StubbedSentence stubbed) {
    List<Tree> stubAlternatives = stubbed.tree().alternatives;
    List<Tree> alternatives = new ArrayList<>();
    // Alternatives are paired with the stub's alternatives counting from the end. With 2 own and 3
    // stub alternatives, delta is 1, so i=0 uses stub 1 and i=1 uses stub 2. With fewer stub
    // alternatives, the index is clamped to 0. With none, the stub's main tree is used for every
    // alternative.
    int delta = stubAlternatives.size() - this.alternatives.size();
    for (int i = 0; i < this.alternatives.size(); i++) {
      Tree eachStubbed = stubAlternatives.isEmpty() ? stubbed.tree() : stubAlternatives.get(Math.clamp(i + delta, 0, stubAlternatives.size() - 1));
      alternatives.add(this.alternatives.get(i).withStubbed(new StubbedSentence(stubbed.sentence(), eachStubbed)));
    }
    return new Tree(treeSupport, sentenceText, nodes, structure, startOffset, parameterValues, flat, local, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * Return a copy of this tree with the given readings added to the given node. No extra nodes will be added.
   */
  public Tree withReadings(Node node, List<Reading> readings) {
    if (readings.isEmpty()) return this;
    // Appended readings are not deduplicated against the existing ones.
    return replaceToken(node, Stream.concat(node.tokenReadings().stream(), readings.stream()).toList(), node.form(), node.rawForm());
  }

  /**
   * Return a copy of this tree with the given readings removed from the given node. No nodes will be removed.
   * @param readings the collection of readings to remove. They will be removed regardless of this node's head relation and dependents.
   */
  public Tree withoutReadings(Node node, List<Reading> readings) {
    if (readings.isEmpty()) return this;
    // The set keeps the reading order but also collapses duplicates that were already present.
    LinkedHashSet<Reading> copy = new LinkedHashSet<>(node.tokenReadings());
    readings.forEach(copy::remove);
    return replaceToken(node, new ArrayList<>(copy), node.form(), node.rawForm());
  }

  public String text() {
    return sentenceText;
  }

  /**
   * Alternative trees of the same sentence that cover the same nodes.
   */
  public List<Tree> alternatives() {
    return alternatives;
  }

  public Language language() {
    return treeSupport().language();
  }

  public TreeSupport treeSupport() {
    return treeSupport;
  }

  public @Nullable Node findBestNodeAt(int offset) {
    List<Node> all = findNodesAt(offset);
    if (all.isEmpty()) {
      return null;
    }
    Node first = all.getFirst();
    // Among several nodes at the offset, the first non-punctuation node wins. If all are
    // punctuation, the first node is returned.
    return all.size() == 1 ? first : all.stream().filter(n -> !NodePattern.PUNCT.matches(n)).findFirst().orElse(first);
  }

  public List<Node> findNodesAt(int offset) {
    // Both ends are inclusive, so an offset at the boundary of two adjacent tokens matches both.
    return nodes().stream().filter(n -> n.startOffset() <= offset && offset <= n.endOffset()).toList();
  }

  public @Nullable Node findNodeAt(int offset) {
    List<Node> list = findNodesAt(offset);
    return list.isEmpty() ? null : list.getFirst();
  }

  public List<Node> nodes() {
    return nodes;
  }

  /**
   * A flat tree is built without parsing: all tokens are attached to a single root.
   * @see #getFlatTree()
   */
  public boolean isFlat() {
    return flat;
  }

  /**
   * All {@linkplain #isFlat() flat} trees are also local.
   */
  public boolean isLocal() {
    return local;
  }

  /**
   * The offset of this tree in the original document text.
   */
  public int startOffset() {
    return startOffset;
  }

  /**
   * Compute and store some data and return it, or return cached data if it was computed before.
   */
  public <T> T getCached(TreeCache<T> cache) {
    // compute runs while holding the lock. A nested getCached on the same tree still works because
    // monitors are reentrant, and the put happens only after compute returns.
    synchronized (this.cache) {
      //noinspection unchecked,rawtypes
      TreeCache.CachedData<T> data = (TreeCache.CachedData<T>) this.cache.get(cache);
      if (data == null) {
        this.cache.put(cache, data = cache.compute(this));
      }
      return data.value();
    }
  }

  public CrazyParseDetector.CrazyParses crazyParseNodes() {
    // Not synchronized. Concurrent callers may each run detection, and the last write wins.
    CrazyParseDetector.CrazyParses result = crazyParses[0];
    if (result == null) {
      // The result is shared across trees that differ only in parameter values, so detection runs
      // with parameter access prohibited. finish() is in a finally block so tracking ends even if
      // detection throws.
      AccessedParameters token = AccessedParameters.start();
      token.prohibitAccess = true;
      try {
        crazyParses[0] = result = treeSupport.crazyParseDetector().findCrazyParses(this);
      } finally {
        token.finish();
      }
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Tree t)) return false;
    // Start offset, flat flag, stubbed tree and alternatives are not part of equality.
    return sentenceText.equals(t.sentenceText) &&
           parameterValues.equals(t.parameterValues) &&
           namedEntities.equals(t.namedEntities) &&
           t.nodes.size() == nodes.size() &&
           IntStream.range(0, nodes.size()).allMatch(i -> nodes.get(i).structureEquals(t.nodes.get(i)));
  }

  @Override
  public int hashCode() {
    return Objects.hash(sentenceText, parameterValues, nodes.stream().map(Node::headRelation).toList());
  }

  /**
   * A human-readable rendering of the tree.
   */
  @Override
  public String toString() {
    int leftColumn = 0;
    StringBuilder[] lines = StreamEx.of(nodes).map(n -> new StringBuilder(n.form())).toArray(StringBuilder[]::new);
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      // Relation names are right-aligned to one column, wide enough for the longest form plus its
      // relation and a space.
      leftColumn = Math.max(leftColumn, visibleLength(lines[i]) + 1 + node.headRelation().length());
    }
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      lines[i].repeat(" ", leftColumn - visibleLength(lines[i]) - node.headRelation().length()).append(node.headRelation());
    }
    char[][] tree = TreePainter.drawTree(nodes);
    for (int i = 0; i < nodes.size(); i++) {
      String nodeStr = nodes.get(i).toString();
      // Drops the form already printed on the left, keeping the output from '[' onwards.
      int afterForm = nodeStr.indexOf('[');
      lines[i].append(tree[i]).append("  ").append(nodeStr.substring(afterForm));
    }
    String result = "\n" + StreamEx.of(lines).joining("\n");

    if (!parameterValues.isEmpty()) {
      result += "\n// parameters: " + parameterValues.map;
    }
    if (confidenceMetrics != null) {
      result += "\n// " + confidenceMetrics;
    }
    if (stubbed != null) {
      result += "\n// Tree with stubbed exclusions:" + stubbed.tree().toString().replace("\n", "\n  ");
    }
    return result;
  }

  private static int visibleLength(CharSequence lines) {
    // Combining marks take no column, so they are excluded when padding.
    return (int) lines.chars().filter(c -> Character.getType(c) != Character.NON_SPACING_MARK).count(); // ignore combining marks
  }

  private Tree withNamedEntities(List<Annotation> namedEntities) {
    if (namedEntities.isEmpty()) {
      return this;
    }
    return new Tree(
      treeSupport, sentenceText, nodes,
      structure, startOffset, parameterValues, flat, local, namedEntities, stubbed, confidenceMetrics,
      alternatives.stream().map(t -> t.withNamedEntities(namedEntities)).toList()
    );
  }

  public Tree withParameters(Map<Parameter, String> values) {
    return withParameters(ParameterValues.fromMap(values));
  }

  public Tree withParameters(ParameterValues parameters) {
    if (parameters.equals(parameterValues)) {
      return this;
    }
    Tree result = new Tree(
      treeSupport, sentenceText, nodes,
      structure, startOffset, parameters, flat, local, namedEntities, stubbed, confidenceMetrics,
      alternatives.stream().map(t -> t.withParameters(parameters)).toList()
    );
    // Only caches that depend on the structure alone stay valid under new parameter values.
    // Everything else is recomputed lazily on the new tree.
    synchronized (cache) {
      for (Map.Entry<TreeCache, TreeCache.CachedData> entry : cache.entrySet()) {
        if (entry.getKey().dependsOnlyOnStructure()) {
          result.cache.put(entry.getKey(), entry.getValue());
        }
      }
    }
    result.crazyParses = crazyParses;
    // Disambiguation runs after the caches are copied, and it may return a different tree than
    // result.
    result = treeSupport.disambiguateWithParameters(result);
    if (stubbed != null) {
      // The stubbed tree is given the same parameters, so both readings select the same
      // alternatives.
      result = result.withStubbed(new StubbedSentence(stubbed.sentence(), stubbed.tree().withParameters(parameters)));
    }
    return result;
  }

  public Tree withAlternatives(List<Tree> alternatives) {
    return new Tree(treeSupport, sentenceText, nodes, structure,
      startOffset, parameterValues, flat, local, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * The data stored for each token
   */
  public static class Token {
    private final int offset;
    private final String form;
    private final String rawForm;
    private @Nullable String lowForm;
    private final List<Reading> readings;
    protected final @Nullable List<Reading> initialReadings;
    /**
     * Lazily filled without locking. Racing threads compute equal values, so either write is
     * acceptable.
     */
    private volatile @Nullable List<String> posReadings;
    private volatile @Nullable List<String> lemmaReadings;
    private volatile short @Nullable [] sortedPosIds;

    /**
     * Also copies the lazily computed values, so the copy does not recompute them.
     */
    protected Token(Token token) {
      this(token.offset, token.form, token.rawForm, token.readings, token.initialReadings);
      this.lowForm = token.lowForm;
      this.lemmaReadings = token.lemmaReadings;
      this.posReadings = token.posReadings;
      this.sortedPosIds = token.sortedPosIds;
    }

    /**
     * @param offset the offset of the token within the sentence, in UTF-16 code units
     * @param form the normalized token text
     * @param rawForm the raw token text as extracted from the input text
     * @param readings a list of possible POS/lemma pairs for this token
     */
    public Token(int offset, String form, String rawForm, List<Reading> readings) {
      this(offset, form, rawForm, readings, null);
    }

    private Token(int offset, String form, String rawForm, List<Reading> readings, @Nullable List<Reading> initialReadings) {
      if (offset < 0) {
        throw new IllegalArgumentException("Negative offset " + offset);
      }
      this.offset = offset;
      this.form = form;
      this.rawForm = rawForm;
      this.readings = readings;
      this.initialReadings = initialReadings;
    }

    public String rawForm() {
      return rawForm;
    }

    public String form() {
      return form;
    }

    public List<Reading> tokenReadings() {
      return readings;
    }

    /** The offset of this token within the sentence, in UTF-16 code units. */
    public int startOffset() {
      return offset;
    }

    public int endOffset() {
      return startOffset() + rawForm.length();
    }

    @Override
    public String toString() {
      return form + readings + (initialReadings == null ? "" : " (originally " + initialReadings + ")");
    }

    public boolean hasPos(String regex) {
      // The regex is compiled on every call.
      Pattern pattern = Pattern.compile(regex);
      return posReadings().stream().anyMatch(p -> pattern.matcher(p).matches());
    }

    /**
     * @return all parts of speech this token could have based on morphological tagging
     * @see #tokenReadings()
     */
    public List<String> posReadings() {
      List<String> result = posReadings;
      if (result == null) {
        posReadings = result = extractFromReadings(r -> r.pos);
      }

      return result;
    }

    /**
     * @return all lemmas this token could have based on morphological tagging
     * @see #tokenReadings()
     */
    public List<String> lemmaReadings() {
      List<String> result = lemmaReadings;
      if (result == null) {
        lemmaReadings = result = extractFromReadings(r -> r.lemma);
      }
      return result;
    }

    short[] sortedPosIds(TreeSupport support) {
      short[] result = sortedPosIds;
      if (result == null) {
        short[] ids = PosEnumerator.forLanguage(support.getGrazieLanguage()).enumerate(posReadings());
        Arrays.sort(ids);
        result = ids;
        sortedPosIds = ids;
      }
      return result;
    }

    /**
     * Returns the distinct non-null values in first-seen order. Pos values of readings NN/a, VB/a,
     * NN/b give [NN, VB]. A set is allocated only once a second distinct value appears.
     */
    private List<String> extractFromReadings(Function<Reading, @Nullable String> extractor) {
      int size = readings.size();
      if (size == 0) {
        return List.of();
      }
      String single = extractor.apply(readings.getFirst());
      if (size == 1) {
        return single == null ? List.of() : List.of(single);
      }
      LinkedHashSet<String> set = null;
      for (int i = 1; i < size; i++) {
        String value = extractor.apply(readings.get(i));
        if (value == null) continue;
        if (single != null && !value.equals(single)) {
          if (set == null) {
            set = new LinkedHashSet<>(2);
            set.add(single);
          }
          set.add(value);
        } else {
          // Reached when value equals single or single is still null. In the latter case, the
          // first non-null value becomes the candidate.
          single = value;
        }
      }
      return set != null ? new ArrayList<>(set) : single != null ? List.of(single) : List.of();
    }

    /**
     * The lowercased {@link #form()}.
     * @see #form()
     */
    public String lowForm() {
      String result = lowForm;
      if (result == null) {
        // Locale.ROOT keeps lowercasing independent of the default locale; for example, Turkish
        // rules map "I" differently.
        lowForm = result = form.toLowerCase(Locale.ROOT);
      }
      return result;
    }

    @VisibleForTesting
    public boolean hasInitialReadings() {
      return initialReadings != null;
    }

  }

  /** A part of speech/lemma pair */
  @SuppressWarnings("EqualsAndHashCode")
  public record Reading(@Nullable String pos, @Nullable String lemma) {
    public Reading {
      // A reading needs a pos or a lemma, and neither may be an empty string.
      assert !(pos == null && lemma == null);
      assert pos == null || !pos.isEmpty();
      assert lemma == null || !lemma.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Reading reading)) return false;
      return Objects.equals(pos, reading.pos) && Objects.equals(lemma, reading.lemma);
    }

    @Override
    public String toString() {
      // Prints lemma before pos. A missing part prints as "null".
      return lemma + "/" + pos;
    }

    public boolean hasPos(@org.intellij.lang.annotations.Language("RegExp") String pattern) {
      return pos != null && pos.matches(pattern);
    }

  }

  private record TreeStructure(short[] headRels, short[] headIndices) {
    TreeStructure(int size) {
      this(new short[size], new short[size]);
    }
  }

  public static final class ParameterValues {
    private final Map<String, String> map;

    public ParameterValues(Map<String, String> map) {
      this.map = map;
    }

    public static ParameterValues fromMap(Map<Parameter, String> parameters) {
      // Parameters are keyed by their id only.
      return new ParameterValues(EntryStream.of(parameters).mapKeys(Parameter::id).toMap());
    }

    public @Nullable String getValueId(Parameter parameter) {
      // Records the access for whoever is tracking parameter use. getValueIdUntracked skips this
      // tracking.
      AccessedParameters current = AccessedParameters.current();
      if (current != null) {
        current.accessed(parameter);
      }
      return getValueIdUntracked(parameter.id());
    }

    @TestOnly
    public @Nullable String getValueIdUntracked(String id) {
      return map.get(id);
    }

    @Override
    public boolean equals(Object obj) {
      return obj == this || obj instanceof ParameterValues pv &&
      Objects.equals(map, pv.map);
    }

    public boolean isEmpty() {
      return map.isEmpty();
    }

    @Override
    public int hashCode() {
      return map.hashCode();
    }

    @Override
    public String toString() {
      return map.toString();
    }
  }

  public record SerializedTree(List<SerializedToken> tokens, List<Annotation> namedEntities, boolean flat, boolean local) {
    // "local" defaults to "flat"
    public SerializedTree(List<SerializedToken> tokens, List<Annotation> namedEntities, boolean flat) {
      this(tokens, namedEntities, flat, flat);
    }
  }

  public record SerializedToken(int start, int end, String headRel, short headIndex, List<Reading> readings) { }

  public SerializedTree serialize() {
    List<SerializedToken> serializedTokens = nodes.stream()
      .map(n -> new SerializedToken(n.startOffset(), n.endOffset(), n.headRelation(), n.headIndex, n.tokenReadings()))
      .toList();
    return new SerializedTree(serializedTokens, namedEntities, flat, local);
  }

  /**
   * Deserialize a tree from {@link SerializedTree}. Note that the structure and NER annotations will be fully preserved,
   * but the {@link #parameterValues} and {@link #alternatives} will always be empty in the result.
   */
  public static Tree deserialize(SerializedTree serialized, TreeSupport treeSupport, String text) {
    // Start offsets must be relative to the given text. The result always has start offset 0, no
    // stubbed tree and no confidence metrics.
    int size = serialized.tokens.size();
    List<Token> tokens = new ArrayList<>(size);
    TreeStructure structure = new TreeStructure(size);
    for (int i = 0; i < size; i++) {
      SerializedToken st = serialized.tokens.get(i);
      String rawForm = text.substring(st.start(), st.end());
      String form = treeSupport.tagger.normalizeToken(rawForm);
      tokens.add(new Token(st.start(), form, rawForm, st.readings));
      structure.headRels[i] = HeadRelations.internDynamic(st.headRel);
      structure.headIndices[i] = st.headIndex;
    }
    return new Tree(treeSupport, text, tokens, structure, 0, new ParameterValues(Map.of()), serialized.flat, serialized.local, serialized.namedEntities, null, null, List.of());
  }

}
