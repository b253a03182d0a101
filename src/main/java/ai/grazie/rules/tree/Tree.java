/*
 * Holds one sentence as a dependency tree of tagged tokens, built either from a parser's node list
 * (build) or without parsing by attaching every token to the first one (the flat tree). Every with
 * and mark method returns a new Tree over the token list; the constructor turns that list into
 * Node objects and links each node into its head's dependents. Derived data lives in a per-tree
 * cache keyed by TreeCache instances, and withParameters carries over the entries that depend only
 * on structure, plus the crazy-parse result. Token holds readings with lazily filled views, and
 * ParameterValues reports each lookup to the active AccessedParameters.
 */
package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer;
import ai.grazie.nlp.tokenizer.Tokenizer;
import ai.grazie.nlp.tokenizer.retokenizer.pattern.PatternRetokenizers;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.text.exclusions.SentenceWithExclusions;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kotlin.ranges.IntRange;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.languagetool.Language;

public class Tree {

  /**
   * Instantiates a Tree with empty values of all inference parameters.
   * <p>
   * Building is not failsafe: invalid dependency arcs cause an {@link AssertionError}.
   */
  @ApiStatus.Internal
  public static Tree build(TreeSupport treeSupport,
                           String sentenceText,
                           List<SentenceWithTreeDependencies.Node> tree) {
    // Tags all normalized token texts in one batch before the loop, so tagged.get(i) lines up with
    // tree.get(i) by position.
    List<Token> tagged = treeSupport.tagTokens(
      tree.stream().map(n -> treeSupport.tagger.normalizeToken(sentenceText.substring(n.getRange().getStart(), n.getRange().getEndExclusive()))).toList()
    );
    List<TokenWithDependency> tokens = new ArrayList<>();
    // Every id is mapped before any arc is resolved, because a head may come after its dependent;
    // with ids "1","2","3" at positions 0..2, a head id "3" resolves to index 2.
    Map<String, Integer> id2Index = new HashMap<>(tree.size());
    for (int i = 0; i < tree.size(); i++) {
      id2Index.put(tree.get(i).getId(), i);
    }
    for (int i = 0; i < tree.size(); i++) {
      SentenceWithTreeDependencies.Node arc = tree.get(i);
      String head = arc.getHeadId();
      // Only a node naming itself as its own head is rejected here; longer cycles are not checked.
      if (arc.getId().equals(head)) {
        throw new AssertionError("Cyclic tree!");
      }
      // Head id "0" marks the root and becomes -1, which the constructor treats as having no head;
      // any other id missing from the map is an unknown head.
      Integer headIndex = "0".equals(arc.getHeadId()) ? Integer.valueOf(-1) : id2Index.get(arc.getHeadId());
      if (headIndex == null) {
        throw new AssertionError("Unknown head id " + arc.getHeadId() + " among " + StreamEx.of(tree).map(n -> n.getId()).toList());
      }
      ai.grazie.text.TextRange range = arc.getRange();
      int start = range.getStart();
      String raw = sentenceText.substring(start, range.getEndExclusive());
      // The raw substring is kept next to the normalized form because endOffset is start plus raw
      // length, so offsets stay true to the sentence text.
      Token token = new Token(start, treeSupport.tagger.normalizeToken(raw), raw, tagged.get(i).readings);
      tokens.add(new TokenWithDependency(token, HeadRelations.internDynamic(arc.getDependency()), headIndex));
    }
    // A freshly built tree uses the sentence as its own full text at offset 0, with no parameters,
    // entities or stub, and is neither flat nor local.
    return new Tree(treeSupport, sentenceText, sentenceText, tokens, 0, new ParameterValues(Map.of()), false, false, List.of(), null);
  }

  /**
   * Computed once per tree from the sentence text alone, then given the source tree's entities,
   * placement and parameters and marked local.
   */
  private static final TreeCache<Tree> flatTree = new TreeCache<>("flatTree", t -> createFlatTree(
    t.treeSupport, t.sentenceText).withNamedEntities(t.namedEntities).withStartOffset(t.startOffset, t.fullText).withParameters(t.parameterValues).markLocal()
  );

  /**
   * @return a flat version of this tree: the first non-whitespace token is the root and all other tokens
   * are attached to it. Whitespace tokens are dropped.
   */
  public Tree getFlatTree() {
    return getCached(flatTree);
  }

  private static Tree createFlatTree(TreeSupport treeSupport, String text) {
    List<String> tokenized = createTokenizer(treeSupport).tokenize(text).stream().map(t -> t.getToken()).toList();
    List<Token> tagged = treeSupport.tagger.tagTokens(tokenized);

    List<Token> normalized = new ArrayList<>(tagged.size());
    // The offset advances by the raw length of every token, including dropped whitespace, so for
    // "Hi there" the nodes are "Hi" at 0 and "there" at 3.
    int offset = 0;
    for (Token token : tagged) {
      String raw = token.rawForm;
      // isWhitespace is also true for an empty form, so such tokens are dropped as well.
      if (!isWhitespace(token.form)) {
        normalized.add(new Token(offset, treeSupport.tagger.normalizeToken(raw), raw, token.readings));
      }
      offset += raw.length();
    }

    List<TokenWithDependency> tokens = new ArrayList<>();
    // Text with no non-whitespace tokens gives a tree with no nodes.
    if (!normalized.isEmpty()) {
      tokens.add(new TokenWithDependency(normalized.get(0), HeadRelations.internKnown("root"), -1));
      for (int i = 1; i < normalized.size(); i++) {
        tokens.add(new TokenWithDependency(normalized.get(i), HeadRelations.internKnown("flat_dep"), 0));
      }
    }
    return new Tree(treeSupport, text, text, tokens, 0, new ParameterValues(Map.of()), true, false, List.of(), null);
  }
  
  /**
   * Wraps the language's word tokenizer in the library's URL retokenizer; ranges come from summing
   * token lengths, so they match the text only when the tokens concatenate back to it.
   */
  private static Tokenizer createTokenizer(TreeSupport treeSupport) {
    return new PatternRetokenizers.URL(new NonDestructiveTokenizer() {
      @NotNull
      @Override
      public List<Tokenizer.Token> tokenize(@NotNull String text) {
        int start = 0;
        List<Tokenizer.Token> result = new ArrayList<>();
        for (String token : treeSupport.language().getWordTokenizer().tokenize(text)) {
          // IntRange is inclusive, hence the -1: a token "Hi" at 0 gets the range 0..1.
          result.add(new Tokenizer.Token(token, new IntRange(start, start + token.length() - 1)));
          start += token.length();
        }
        return result;
      }
    });
  }

  private static boolean isWhitespace(String s) {
    return s.chars().allMatch(c -> CharUtil.isAnySpace((char)c));
  }

  private final TreeSupport treeSupport;
  /**
   * The sentence this tree covers; fullText contains it at startOffset, as withStartOffset checks.
   */
  private final String sentenceText;
  private final String fullText;
  private final List<TokenWithDependency> tokens;
  private final List<Node> nodes;
  private final int startOffset;
  @VisibleForTesting
  public final ParameterValues parameterValues;
  private final boolean flat;
  /**
   * Set only through markLocal, which the flat-tree cache applies to every flat tree it builds.
   */
  final boolean local;
  @NotNull final List<SentenceWithNERAnnotations.Annotation> namedEntities;
  /** Stub highlighter support: the sentence to stub and the respective parsed tree */
  @ApiStatus.Internal
  public final @Nullable StubbedSentence stubbed;
  /**
   * Keyed by the TreeCache instance itself and guarded by synchronizing on this map.
   */
  private final Map<TreeCache<?>, TreeCache.CachedData<?>> cache = new HashMap<>();
  /**
   * A one-element array so copies made by withParameters can share the slot: a result stored
   * through either tree is seen by both.
   */
  private CrazyParseDetector.CrazyParses[] crazyParses = {null};

  private Tree(TreeSupport treeSupport, String sentenceText, String fullText,
               List<TokenWithDependency> dependencies, int startOffset, ParameterValues values, boolean flat, boolean local,
               @NotNull List<SentenceWithNERAnnotations.Annotation> namedEntities, @Nullable StubbedSentence stubbed) {
    this.treeSupport = treeSupport;
    this.sentenceText = sentenceText;
    this.fullText = fullText;
    this.startOffset = startOffset;
    this.parameterValues = values;
    this.flat = flat;
    this.local = local;
    this.tokens = dependencies;
    this.namedEntities = namedEntities;
    this.stubbed = stubbed;
    // Each node's dependents list is created before any Node exists, so a dependent can join its
    // head's list even when the head comes later; lists end up in token order.
    List<Node> nodes = new ArrayList<>(dependencies.size());
    List<List<Node>> dependents = new ArrayList<>(dependencies.size());
    for (int i = 0; i < dependencies.size(); i++) {
      dependents.add(new ArrayList<>());
    }
    for (int i = 0; i < dependencies.size(); i++) {
      TokenWithDependency twd = dependencies.get(i);
      int headIndex = twd.headIndex;
      Node node = new Node(this, twd.token, twd.headRel, i, headIndex, dependents.get(i));
      // Root nodes (-1) join no list; a head index at or beyond the node count fails with an
      // IndexOutOfBoundsException from dependents.get.
      if (headIndex >= 0) {
        dependents.get(headIndex).add(node);
      }
      nodes.add(node);
    }
    this.nodes = nodes;
  }

  private Tree replaceToken(Node node, List<Reading> newReadings) {
    // The readings from before the first replacement are kept as initial readings: only when the
    // node has none yet do its current readings become them. The new tree starts with an empty
    // cache.
    Token token = new Token(node.startOffset(), node.form(), node.rawForm(), newReadings, node.initialReadings == null ? node.tokenReadings() : node.initialReadings);
    List<TokenWithDependency> tokens = new ArrayList<>(this.tokens);
    tokens.set(node.index, new TokenWithDependency(token, node.headRel, node.headIndex));
    return new Tree(treeSupport, sentenceText, fullText, tokens, startOffset, parameterValues, flat, local, namedEntities, stubbed);
  }

  /**
   * Return a tree with a different structure, where some nodes have their head changed.
   * @param transformations a map where key is the index of the node to transform, and value is what its new head would be
   * @param flat whether the new tree will be flat
   */
  public Tree withReorganizedStructure(Map<Integer, NodeDependency> transformations, boolean flat) {
    // With no changes and the same flatness this tree is returned as is, cache included.
    if (transformations.isEmpty() && this.flat == flat) return this;

    List<TokenWithDependency> tokens = new ArrayList<>(this.tokens);
    for (Map.Entry<Integer, NodeDependency> entry : transformations.entrySet()) {
      int nodeIndex = entry.getKey();
      // Only the node indices are range-checked here; new head indices go to the constructor
      // unchecked.
      if (nodeIndex < 0 || nodeIndex >= nodes.size()) {
        throw new IllegalArgumentException("Invalid node index: " + nodeIndex);
      }
      NodeDependency newDep = entry.getValue();
      // Use -1 as the head index to make a node the root.
      tokens.set(nodeIndex, new TokenWithDependency(this.tokens.get(nodeIndex).token, HeadRelations.internDynamic(newDep.headRelation), newDep.headIndex));
    }

    return withStructure(tokens, flat);
  }

  /**
   * The dependency of a single node.
   * @param headIndex the index of the head node, or -1 if the newly attached node is going to be the root
   * @param headRelation the name of the new head relation (internally via {@link HeadRelations})
   */
  public record NodeDependency(int headIndex, String headRelation) {}

  /**
   * A sentence with its exclusions and the tree of its text with the exclusions of unknown kind stubbed
   * ({@link SentenceWithExclusions#stubExclusions()}), without the whitespace around it and at offset 0.
   */
  public record StubbedSentence(SentenceWithExclusions sentence, Tree tree) {}

  /**
   * Return a tree with a completely different structure, retaining the same nodes (though maybe with different dependents order).
   * @param headIndices head indexes in the same order as in {@link #nodes()}. Each element must be a valid index in the same array, except one item which must be -1
   * @param headRelations the head relation names in the same order as in {@link #nodes()}
   * @param flat whether the new tree will be flat
   */
  public Tree withReorganizedStructure(int[] headIndices, String[] headRelations, boolean flat) {
    int size = nodes.size();
    // Both arrays must have exactly one entry per node, so the tokens stay in place and only the
    // arcs change.
    if (headIndices.length != size || headRelations.length != size) {
      throw new IllegalArgumentException("Dependency arrays must match the node count: " + size);
    }

    // An empty tree with unchanged flatness has nothing to reorganize.
    if (size == 0 && this.flat == flat) {
      return this;
    }

    List<TokenWithDependency> tokens = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      tokens.add(new TokenWithDependency(this.tokens.get(i).token, HeadRelations.internDynamic(headRelations[i]), headIndices[i]));
    }

    return withStructure(tokens, flat);
  }

  private Tree withStructure(List<TokenWithDependency> tokens, boolean flat) {
    // Rebuilding through the constructor recomputes nodes and dependents and leaves the cache
    // empty.
    return new Tree(treeSupport, sentenceText, fullText, tokens, startOffset, parameterValues, flat, local, namedEntities, stubbed);
  }

  public Tree withStartOffset(int startOffset, String fullText) {
    assert startOffset >= 0;
    // For full text "A. Hi." and sentence "Hi.", offset 3 passes and any other offset throws.
    if (!fullText.startsWith(this.sentenceText, startOffset)) {
      throw new IllegalArgumentException("Invalid fullText");
    }
    return new Tree(treeSupport, sentenceText, fullText, tokens, startOffset, parameterValues, flat, local, namedEntities, stubbed);
  }

  public Tree withStubbed(StubbedSentence stubbed) {
    return new Tree(treeSupport, sentenceText, fullText, tokens, startOffset, parameterValues, flat, local, namedEntities, stubbed);
  }

  public Tree withReadings(Node node, List<Reading> readings) {
    // Adding nothing returns the same tree; otherwise the new readings are appended after the
    // existing ones, with no duplicate check.
    if (readings.isEmpty()) {
      return this;
    }
    return replaceToken(node, Stream.concat(node.tokenReadings().stream(), readings.stream()).toList());
  }

  public Tree withoutReadings(Node node, List<Reading> readings) {
    if (readings.isEmpty()) {
      return this;
    }
    // The LinkedHashSet keeps the order of the remaining readings but also collapses any duplicate
    // readings the token already had.
    LinkedHashSet<Reading> copy = new LinkedHashSet<>(node.tokenReadings());
    readings.forEach(copy::remove);
    return replaceToken(node, new ArrayList<>(copy));
  }

  public String text() {
    return sentenceText;
  }

  public String fullText() {
    return fullText;
  }

  public Language language() {
    return treeSupport().language();
  }

  public TreeSupport treeSupport() {
    return treeSupport;
  }

  @Nullable
  public Node findBestNodeAt(int offset) {
    // Nodes are matched with inclusive ends, so an offset between two adjacent tokens hits both:
    // in "Hi," offset 2 covers "Hi" (0..2) and "," (2..3).
    List<Node> all = findNodesAt(offset);
    if (all.isEmpty()) return null;

    Node first = all.get(0);
    if (all.size() == 1) return first;

    // Among several matches the first non-punctuation node wins, falling back to the first match,
    // so the example above yields "Hi".
    return all.stream().filter(n -> !NodePattern.PUNCT.matches(n)).findFirst().orElse(first);
  }

  @NotNull
  public List<Node> findNodesAt(int offset) {
    return nodes().stream().filter(n -> n.startOffset() <= offset && offset <= n.endOffset()).toList();
  }

  @Nullable
  public Node findNodeAt(int offset) {
    List<Node> list = findNodesAt(offset);
    return list.isEmpty() ? null : list.get(0);
  }

  @NotNull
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

  public boolean isLocal() {
    return local;
  }

  public int startOffset() {
    return startOffset;
  }

  public <T> T getCached(TreeCache<T> cache) {
    // The value is computed while the lock is held, so each cache key is computed at most once per
    // tree; a computation that asks the same tree for another cached value re-enters the same
    // lock.
    synchronized (this.cache) {
      //noinspection unchecked
      TreeCache.CachedData<T> data = (TreeCache.CachedData<T>)this.cache.get(cache);
      if (data == null) {
        this.cache.put(cache, data = cache.compute(this));
      }
      return data.value();
    }
  }
  
  public CrazyParseDetector.CrazyParses crazyParseNodes() {
    CrazyParseDetector.CrazyParses result = crazyParses[0];
    if (result == null) {
      // Parameter reads are prohibited while the detector runs, and finish is called in finally so
      // the tracking started here ends even if detection throws.
      AccessedParameters accessedParameters = AccessedParameters.start();
      accessedParameters.prohibitAccess = true;
      try {
        // Stored in the shared slot, so trees copied by withParameters reuse this result.
        crazyParses[0] = result = treeSupport.crazyParseDetector().findCrazyParses(this);
      } finally {
        accessedParameters.finish();
      }
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Tree t)) return false;

    // fullText, startOffset, local and the stubbed tree are not compared, so trees that differ only in placement or
    // locality are equal.
    return sentenceText.equals(t.sentenceText) &&
           parameterValues.equals(t.parameterValues) &&
           namedEntities.equals(t.namedEntities) &&
           t.nodes.size() == nodes.size() &&
           IntStream.range(0, nodes.size()).allMatch(i -> nodes.get(i).structureEquals(t.nodes.get(i)));
  }

  @Override
  public int hashCode() {
    // Hashes the sentence, the parameters and the sequence of head relations only; forms, offsets
    // and entities do not take part.
    return Objects.hash(sentenceText, parameterValues, nodes.stream().map(Node::headRelation).toList());
  }

  @Override
  public String toString() {
    // leftColumn is the widest visible form plus one space plus relation; with "I"/nsubj (7) and
    // "run"/root (8) it is 8, so "I" gets 8-1-5=2 spaces and relations end in one column.
    int leftColumn = 0;
    StringBuilder[] lines = StreamEx.of(nodes).map(n -> new StringBuilder(n.form())).toArray(StringBuilder[]::new);
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      leftColumn = Math.max(leftColumn, visibleLength(lines[i]) + 1 + node.headRelation().length());
    }
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      lines[i].append(" ".repeat(leftColumn - visibleLength(lines[i]) - node.headRelation().length()))
        .append(node.headRelation());
    }

    // TreePainter draws one row of arc characters per node, appended after the relation column.
    char[][] tree = TreePainter.drawTree(nodes);

    for (int i = 0; i < nodes.size(); i++) {
      String suffix = nodes.get(i).toString();
      // Only the part of the node's string from its first '[' is appended, since the form is
      // already printed at the line start.
      int afterForm = suffix.indexOf('[');
      lines[i].append(tree[i])
        .append("  ")
        .append(suffix.substring(afterForm));
    }
    String result = "\n" + StreamEx.of(lines).joining("\n");
    if (!parameterValues.isEmpty()) {
      result += "\n// parameters: " + parameterValues.map;
    }
    return result;
  }

  private static int visibleLength(CharSequence lines) {
    // Non-spacing marks take no column of their own, so they are not counted and the padding still
    // lines up.
    return (int)lines.chars().filter(c -> Character.getType(c) != Character.NON_SPACING_MARK).count();
  }

  public Tree withNamedEntities(@NotNull List<SentenceWithNERAnnotations.Annotation> namedEntities) {
    // An empty list returns this tree unchanged, so entities already present are kept.
    if (namedEntities.isEmpty()) {
      return this;
    }
    return new Tree(treeSupport, sentenceText, fullText, tokens, startOffset, parameterValues, flat, local, namedEntities, stubbed);
  }

  public Tree markLocal() {
    return new Tree(treeSupport, sentenceText, fullText, tokens, startOffset, parameterValues, flat, true, namedEntities, stubbed);
  }

  public Tree withParameters(Map<Parameter, String> values) {
    return withParameters(ParameterValues.fromMap(values));
  }

  public Tree withParameters(ParameterValues parameters) {
    // Equal parameters return this tree, keeping its cache.
    if (parameters.equals(parameterValues)) return this;
    // The stubbed tree is given the same parameters, so the rules read the same values on both.
    Tree result = new Tree(treeSupport, sentenceText, fullText, tokens, startOffset, parameters, flat, local, namedEntities,
                           stubbed == null ? null : new StubbedSentence(stubbed.sentence(), stubbed.tree().withParameters(parameters)));
    synchronized (cache) {
      // Only entries whose key depends only on structure are copied; parameter-dependent values
      // are recomputed on the new tree.
      for (Map.Entry<TreeCache<?>, TreeCache.CachedData<?>> entry : cache.entrySet()) {
        if (entry.getKey().dependsOnlyOnStructure()) {
          result.cache.put(entry.getKey(), entry.getValue());
        }
      }
    }
    result.crazyParses = crazyParses;
    return result;
  }

  public static class Token {
    private final int offset;
    private final String form;
    private final String rawForm;
    /**
     * Filled lazily by lowForm; not volatile, but concurrent callers can only compute the same
     * value.
     */
    private String lowForm;
    private final List<Reading> readings;
    protected final @Nullable List<Reading> initialReadings;
    // Caches which don't affect the state of the object, only needed to avoid recomputation.
    private volatile List<String> posReadings, lemmaReadings;
    private volatile short[] sortedPosIds;

    /**
     * Copies the lazily filled caches too, so the copy does not recompute them.
     */
    protected Token(Token token) {
      this(token.offset, token.form, token.rawForm, token.readings, token.initialReadings);
      this.lowForm = token.lowForm;
      this.lemmaReadings = token.lemmaReadings;
      this.posReadings = token.posReadings;
      this.sortedPosIds = token.sortedPosIds;
    }

    public Token(int offset, String form, String rawForm, List<Reading> readings) {
      this(offset, form, rawForm, readings, null);
    }

    private Token(int offset, String form, String rawForm, List<Reading> readings, @Nullable List<Reading> initialReadings) {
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

    public int startOffset() {
      return offset;
    }

    /**
     * Exclusive end: a token "Hi" at 3 ends at 5.
     */
    public int endOffset() {
      return startOffset() + rawForm.length();
    }

    @Override
    public String toString() {
      return form + readings + (initialReadings == null ? "" : " (originally " + initialReadings + ")");
    }

    public boolean hasPos(String regex) {
      // The regex is compiled on each call and must match the whole POS tag.
      Pattern pattern = Pattern.compile(regex);
      return posReadings().stream().anyMatch(p -> pattern.matcher(p).matches());
    }

    public List<String> posReadings() {
      List<String> result = posReadings;
      if (result == null) {
        posReadings = result = extractFromReadings(r -> r.pos);
      }
      return result;
    }

    public List<String> lemmaReadings() {
      List<String> result = lemmaReadings;
      if (result == null) {
        lemmaReadings = result = extractFromReadings(r -> r.lemma);
      }
      return result;
    }

    /**
     * Racy lazy fill: concurrent callers may each enumerate and sort, but store equal arrays.
     */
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
     * Returns the distinct non-null values in first-seen order, avoiding a set unless two values
     * differ; for POS values null, "NN", "NN", "VB" the result is [NN, VB], and for null, "NN",
     * "NN" it is [NN].
     */
    private List<String> extractFromReadings(Function<Reading, String> extractor) {
      int size = readings.size();
      if (size == 0) {
        return List.of();
      }
      String single = extractor.apply(readings.get(0));
      if (size == 1) {
        // A lone reading without this field gives an empty list.
        return single == null ? List.of() : List.of(single);
      }
      LinkedHashSet<String> set = null;
      for (int i = 1; i < size; i++) {
        String value = extractor.apply(readings.get(i));
        if (value != null) {
          if (single == null || value.equals(single)) {
            single = value;
          }
          else {
            if (set == null) { 
              set = new LinkedHashSet<>(2);
              set.add(single);
            }
            set.add(value);
          }
        }
      }
      return set != null ? new ArrayList<>(set) : single != null ? List.of(single) : List.of();
    }

    public String lowForm() {
      String result = lowForm;
      if (result == null) {
        lowForm = result = form.toLowerCase(Locale.ROOT);
      }
      return result;
    }

    @VisibleForTesting
    public boolean hasInitialReadings() {
      return initialReadings != null;
    }
  }

  public record Reading(@Nullable String pos, @Nullable String lemma) {
    public Reading {
      // Each reading needs a POS or a lemma, and whichever is present must be non-empty.
      assert pos != null || lemma != null;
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
      // A missing lemma or POS prints as "null".
      return lemma + "/" + pos;
    }

    public boolean hasPos(@org.intellij.lang.annotations.Language("RegExp") String pattern) {
      return pos != null && pos.matches(pattern);
    }
  }

  /**
   * headIndex is the position of the head in the token list, or -1 for a root.
   */
  private record TokenWithDependency(Token token, short headRel, int headIndex) {}

  public static final class ParameterValues {
    /**
     * Keyed by parameter id, not by the Parameter object.
     */
    private final Map<String, String> map;

    public ParameterValues(Map<String, String> map) {
      this.map = map;
    }

    public static ParameterValues fromMap(Map<Parameter, String> parameters) {
      return new ParameterValues(EntryStream.of(parameters).mapKeys(Parameter::id).toMap());
    }

    public @Nullable String getValueId(Parameter parameter) {
      // Each lookup through this method is reported to the current AccessedParameters, if one is
      // active, before the value is read.
      AccessedParameters current = AccessedParameters.current();
      if (current != null) {
        current.accessed(parameter);
      }
      return map.get(parameter.id());
    }

    @Override
    public boolean equals(Object obj) {
      // Two instances are equal when their id-to-value maps are equal.
      return obj == this || obj instanceof ParameterValues pv && Objects.equals(map, pv.map);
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
}
