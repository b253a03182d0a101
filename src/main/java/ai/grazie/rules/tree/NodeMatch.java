package ai.grazie.rules.tree;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.util.CharUtil;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntConsumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A subtree's worth of most recent successful matching, with additional nodes matched and marked and a suggested node replacement.
 * The matches can contain corrector nodes, so they need to be somehow combined with the text to make sense, hence {@link #replacementRange()}.
 */
public class NodeMatch {
  /**
   * An empty match to start matching from
   */
  public static final NodeMatch EMPTY = new NodeMatch(null, Set.of(), List.of(), Map.of(), List.of(), List.of(), null,
                                                      ConsistencyScope.Document, null, List.of(), false, false, false, "", null, Metadata.EMPTY);
  /**
   * This must stay a distinct instance, because withTouchedNode compares by identity. An equal
   * empty set such as the one in EMPTY does not turn tracking off.
   */
  private static final Set<Node> NO_TOUCHING = Collections.unmodifiableSet(new HashSet<>());
  static final NodeMatch EMPTY_NO_TOUCHING = new NodeMatch(null, NO_TOUCHING, List.of(), Map.of(), List.of(), List.of(), null,
                                                           ConsistencyScope.Document, null, List.of(), false, false, false, "", null, Metadata.EMPTY);

  /**
   * The successfully matched node
   */
  private final Node anchor;
  /**
   * The nodes explicitly touched via {@link #withTouchedNode} and {@link #withReportedNode}.
   */
  private final Set<Node> touchedNodes;

  /**
   * Ranges to be reported explicitly, added via {@link #withReportedRange} or {@link #withReportedNode}.
   */
  @ApiStatus.Internal
  public final List<ReportedRange> _reportedRanges;
  private final Map<String, Node> id2Node;
  private final List<NodeCorrector> correctors;
  @NotNull public final List<ConsistencyOption> consistencyOptions;
  @Nullable
  private final String message;
  public final ConsistencyScope consistencyScope;
  @Nullable public final SuppressableKind suppressableKind;

  @NotNull
  public final List<ActionSuggestion> actions;
  public final boolean autoFixCapable;
  public final boolean hasLowConfidence;
  public final boolean concedeToOtherGrammarCheckers;
  @NotNull public final String traceLog;
  /** Data for a document-wide pass of the rule, e.g. which of two styles this sentence uses. */
  @NotNull public final Metadata metadata;
  @Nullable public final String preventedBy; // if present, this match is overridden by whatever is mentioned here

  // caches
  private volatile List<TextRange> reportedRanges;
  private volatile TextRange replacementRange;
  private volatile List<RawFix> _rawFixes;
  private volatile List<ProblemFix> fixes;

  NodeMatch(Node anchor, Set<Node> touchedNodes,
                    List<ReportedRange> rawReportedRanges,
                    Map<String, Node> id2Node,
                    List<NodeCorrector> correctors,
                    @NotNull List<ConsistencyOption> consistencyOptions,
                    @Nullable String message,
                    ConsistencyScope consistencyScope,
                    @Nullable SuppressableKind suppressableKind,
                    @NotNull List<ActionSuggestion> actions, boolean autoFixCapable, boolean hasLowConfidence, boolean concedeToOtherGrammarCheckers, @NotNull String traceLog, @Nullable String preventedBy,
                    @NotNull Metadata metadata) {
    this.anchor = anchor;
    this.touchedNodes = touchedNodes;
    this._reportedRanges = rawReportedRanges;
    this.id2Node = id2Node;
    this.correctors = correctors;
    this.consistencyOptions = consistencyOptions;
    this.message = message;
    this.consistencyScope = consistencyScope;
    this.suppressableKind = suppressableKind;
    this.actions = actions;
    this.autoFixCapable = autoFixCapable;
    this.hasLowConfidence = hasLowConfidence;
    this.concedeToOtherGrammarCheckers = concedeToOtherGrammarCheckers;
    this.traceLog = traceLog;
    this.preventedBy = preventedBy;
    this.metadata = metadata;
  }

  /**
   * @return the previously matched node previously marked by the given ID
   * @throws NullPointerException if no such node can be found
   */
  @NotNull
  public Node getMarkedNode(@NotNull String id) {
    Node node = findMarkedNode(id);
    // A missing mark is reported as a NullPointerException with the ID, not as a null return.
    if (node == null) throw new NullPointerException("Cannot find node marked " + id);
    return node;
  }

  /**
   * @return the previously matched node previously marked by the given ID
   */
  @Nullable
  public Node findMarkedNode(@NotNull String id) {
    return id2Node.get(id);
  }

  /**
   * @return a copy of this NodeMatch with the given correctors added
   */
  @NotNull
  public NodeMatch withCorrectors(@NotNull List<NodeCorrector> correctors) {
    // An empty list returns this same instance, so no copy is made.
    if (correctors.isEmpty()) return this;
    
    List<NodeCorrector> copy = new ArrayList<>(this.correctors);
    copy.addAll(correctors);
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, copy, consistencyOptions, message,
                         consistencyScope, suppressableKind, actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * @return a copy of this NodeMatch with the given corrector added
   */
  @NotNull
  public NodeMatch withCorrector(@Nullable NodeCorrector corrector) {
    return corrector == null ? this : withCorrectors(List.of(corrector));
  }

  /**
   * @return a copy of this NodeMatch with the given node marked by the given ID, or with that mark removed if the node is null
   */
  @NotNull
  public NodeMatch withMarkedNode(@NotNull String id, @Nullable Node node) {
    HashMap<String, Node> map = new HashMap<>(id2Node);
    if (node != null) {
      Node prev = map.put(id, node);
      // The assertions hold only with assertions enabled. Otherwise an existing mark is silently
      // replaced, and removing an absent mark does nothing.
      assert prev == null : "There's already a node marked as " + id + ": " + prev + "; can't mark as such " + node;
    } else {
      Node prev = map.remove(id);
      assert prev != null : "There's no node marked as " + id;
    }
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, map, correctors, consistencyOptions, message, consistencyScope, suppressableKind,
                         actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }
  
  /**
   * @return a copy of this NodeMatch with another node selected
   */
  @NotNull
  public NodeMatch withAnchor(@NotNull Node node) {
    // Compared by identity, so an equal but different node still produces a copy.
    if (node == anchor) return this;
    return new NodeMatch(node, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions, message, consistencyScope, suppressableKind,
                         actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * @return a copy of this NodeMatch with the given explicitly touched node added and made the anchor
   */
  @NotNull
  public NodeMatch withTouchedNode(@Nullable Node node) {
    // The identity check against NO_TOUCHING turns off touch tracking for matches built from
    // EMPTY_NO_TOUCHING. In that case, and when the node was already touched, the anchor does not
    // move either, so callers cannot rely on this call to re-anchor.
    if (node == null || touchedNodes == NO_TOUCHING || touchedNodes.contains(node)) return this;
    
    Set<Node> set = new HashSet<>(touchedNodes);
    set.add(node);
    return new NodeMatch(node, set, _reportedRanges, id2Node, correctors, consistencyOptions, message, consistencyScope, suppressableKind,
                         actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * @return a copy of this NodeMatch with the given explicitly touched nodes added
   */
  @NotNull
  public NodeMatch withTouchedNodes(@Nullable Node @NotNull ... nodes) {
    return withTouchedNodes(Arrays.asList(nodes));
  }

  /**
   * @return a copy of this NodeMatch with the given explicitly touched nodes added
   */
  @NotNull
  public NodeMatch withTouchedNodes(Iterable<@Nullable Node> nodes) {
    NodeMatch result = this;
    for (Node node : nodes) {
      result = result.withTouchedNode(node);
    }
    return result;
  }

  /**
   * @return a copy of this NodeMatch with the given explicitly to-be-reported node added, to get highlighted besides the main range
   */
  @NotNull
  public NodeMatch withReportedNode(@Nullable Node node) {
    return withReportedNode(node, ReportingKind.Always);
  }
  
  @NotNull
  public NodeMatch withReportedNode(@Nullable Node node, ReportingKind kind) {
    if (node == null) return this;
    // The range is added before the touch, and the touch also makes the node the anchor unless
    // tracking is off or the node was touched already.
    return withReportedRange(node.textRange(), node.tree(), kind).withTouchedNode(node);
  }

  /**
   * @return a copy of this NodeMatch with the given explicitly to-be-reported nodes added, to get highlighted besides the main range
   */
  @NotNull
  public NodeMatch withReportedNodes(@Nullable Node @NotNull ... nodes) {
    return withReportedNodes(Arrays.asList(nodes));
  }
  
  /**
   * @return a copy of this NodeMatch with the given explicitly to-be-reported nodes added, to get highlighted besides the main range
   */
  @NotNull
  public NodeMatch withReportedNodes(Iterable<@Nullable Node> nodes) {
    return withReportedNodes(nodes, ReportingKind.Always);
  }

  @NotNull
  public NodeMatch withReportedNodes(Iterable<@Nullable Node> nodes, ReportingKind kind) {
    NodeMatch result = this;
    for (Node node : nodes) {
      result = result.withReportedNode(node, kind);
    }
    return result;
  }

  /**
   * Adds the given consistency options, with the language of the given anchor's tree added to their batch IDs.
   * The given node becomes the anchor of the returned match.
   */
  @NotNull
  public NodeMatch withConsistencyOptions(Node anchor, ConsistencyOption @NotNull ... options) {
    List<ConsistencyOption> list = new ArrayList<>(consistencyOptions);
    for (ConsistencyOption option : options) {
      // The batch ID gets the language of the given anchor's tree, and that node also replaces the
      // current anchor.
      list.add(new ConsistencyOption(
        NodeCorrector.addLanguageToBatchId(anchor.tree(), option.batchId),
        option.presentableName));
    }
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, list, message, consistencyScope, suppressableKind,
                         actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * @return a copy of this NodeMatch with the given consistency scope
   */
  @NotNull
  public NodeMatch withConsistencyScope(@NotNull ConsistencyScope consistencyScope) {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions, message, consistencyScope, suppressableKind,
                         actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * @return a copy of this NodeMatch with the given suppressable kind
   */
  @NotNull
  public NodeMatch withSuppressableKind(@NotNull SuppressableKind suppressableKind) {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions, message, consistencyScope, suppressableKind,
                         actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * @return a copy of this NodeMatch with the given action suggestions
   */
  @NotNull
  public NodeMatch withActions(ActionSuggestion @NotNull ... suggestions) {
    // Existing actions come first, and duplicates keep their first position.
    List<ActionSuggestion> newList = StreamEx.of(actions).append(suggestions).distinct().toList();
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions, message, consistencyScope, suppressableKind,
                         newList, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * @return a copy of this NodeMatch marked as capable of automatic fixing
   */
  @NotNull
  public NodeMatch enableAutoFix() {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions, message, consistencyScope, suppressableKind,
                         actions, true, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * @return a copy of this NodeMatch marked as conceding to other grammar checkers
   */
  @NotNull
  public NodeMatch concedingToOtherGrammarCheckers() {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions, message, consistencyScope, suppressableKind,
                         actions, autoFixCapable, hasLowConfidence, true, traceLog, preventedBy, metadata);
  }

  @NotNull
  public NodeMatch withLowConfidence() {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions, message, consistencyScope, suppressableKind,
                         actions, autoFixCapable, true, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * @return a copy of this NodeMatch with the message added, describing details of the found match
   */
  public NodeMatch withMessage(@NotNull String message) {
    // A message can be set only once. withoutMessage clears it so it can be set again.
    if (this.message != null) throw new IllegalStateException("Message already set to " + this.message);
    if (message.isEmpty()) throw new IllegalArgumentException("The message cannot be empty");
    
    char last = message.charAt(message.length() - 1);
    // Only a message that ends in '.' and has another '.' earlier escapes this check. For example,
    // "Use a comma." and "Use a comma;" are rejected, while "Use a comma. See above." is accepted.
    if (!hasSeveralDots(message) && CharUtil.isAnyOf(",.:;", last)) {
      throw new IllegalArgumentException("Single-sentence messages should not end with " + last + ": " + message);
    }

    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions,  message,
                         consistencyScope, suppressableKind, actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  NodeMatch trace(String debugName) {
    // Steps are comma-separated: "a" followed by "b" gives "a, b".
    String trace = this.traceLog.isEmpty() ? debugName : this.traceLog + ", " + debugName;
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions,  message,
                         consistencyScope, suppressableKind, actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, trace, preventedBy, metadata);
  }

  public NodeMatch preventedBy(@Nullable String trace) {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions,  message,
                         consistencyScope, suppressableKind, actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, trace, metadata);
  }

  private static boolean hasSeveralDots(String message) {
    // "Fix it. Now." gives true, "Fix it." gives false, and "e.g. fix" gives false because it does
    // not end with '.'.
    return message.endsWith(".") && message.substring(0, message.length() - 1).contains(".");
  }

  /**
   * @return a copy of this NodeMatch carrying the value under the key, merged with a value the key
   * already has
   */
  public <T> NodeMatch withMetadata(@NotNull Metadata.Key<T> key, @NotNull T value) {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions, message,
                         consistencyScope, suppressableKind, actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy,
                         metadata.with(key, value));
  }

  NodeMatch withoutMessage() {
    if (message == null) return this;
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions, null,
                         consistencyScope, suppressableKind, actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * @return the ranges to be highlighted in the editor.
   * These are the explicitly reported ranges, if any;
   * otherwise the span of the correction changes, or the anchor node range if there are no changes.
   * The range will be expanded to be a complete word for convenience.
   */
  public List<TextRange> reportedRanges() {
    // Two threads may both compute this. Each publishes a complete list through the volatile
    // field, and all inputs are final fields.
    if (reportedRanges == null) {
      List<TextRange> ranges = explicitlyReportedRanges(ReportingKind.Always);
      if (ranges.isEmpty()) {
        List<TextRange> changeRanges = changeRanges(calcCorrectionChanges()).toList();
        // Falls back to the span of the change ranges, or to the anchor range when there are no
        // changes, then trims one edge space and expands to whole words.
        ranges = List.of(expandToWholeWord(removeEdgeSpace(changeRanges.isEmpty()
                                                             ? absoluteRange(anchor)
                                                             : TextRange.spanRanges(StreamEx.of(changeRanges))
        )));
      }
      reportedRanges = ranges;
    }
    return reportedRanges;
  }

  private TextRange removeEdgeSpace(TextRange range) {
    // The patterns need at least one space plus two non-space characters, hence the length bound.
    if (range.length() >= 3) {
      String star = range.substring(anchor.tree().fullText());
      // The range holds absolute offsets into the full text. Exactly one edge space is trimmed,
      // and only when the other end is non-space. " a b " is left as is. Because '.' does not
      // match line breaks, ranges spanning a newline are never trimmed.
      if (star.matches(" \\S.*\\S")) {
        return new TextRange(range.start() + 1, range.end());
      }
      if (star.matches("\\S.*\\S ")) {
        return new TextRange(range.start(), range.end() - 1);
      }
    }
    return range;
  }

  /**
   * Sorted by start, neighbouring entries are joined when they touch, or when they lie in the same
   * tree (identity) with only whitespace between them. Only consecutive pairs are compared.
   */
  private static List<TextRange> spanReportedRanges(List<ReportedRange> ranges) {
    return StreamEx.of(ranges)
      .sortedByInt(p -> p.range.start())
      .groupRuns((p1, p2) -> {
        TextRange r1 = p1.range;
        TextRange r2 = p2.range;
        Tree tree1 = p1.tree;
        return r1.touches(r2) ||
               (tree1 == p2.tree && isWhiteSpaceAway(tree1, r1.end(), r2.start()));
      })
      .map(pairs -> TextRange.spanRanges(pairs.stream().map(ReportedRange::range)))
      .toList();
  }

  /**
   * Adds an explicitly reported range to this match
   * @param start range start offset within the tree passed
   * @param end range end offset within the tree passed
   * @param tree some tree
   */
  public NodeMatch withReportedRange(int start, int end, Tree tree) {
    return withReportedRange(new TextRange(start, end), tree);
  }

  /**
   * Adds an explicitly reported range to this match
   * @param range text range within the tree passed
   * @param tree some tree
   */
  public NodeMatch withReportedRange(TextRange range, Tree tree) {
    return withReportedRange(range, tree, ReportingKind.Always);
  }

  public NodeMatch withReportedRange(TextRange range, Tree tree, ReportingKind kind) {
    if (range.length() == 0) return this;

    ArrayList<ReportedRange> list = new ArrayList<>(_reportedRanges);
    // Stored ranges are absolute: [2,5) in a tree starting at 100 becomes [102,105). Empty ranges
    // were dropped above.
    list.add(new ReportedRange(range.shiftRight(tree.startOffset()), tree, kind));
    return new NodeMatch(anchor, touchedNodes, list, id2Node, correctors, consistencyOptions, message,
                         consistencyScope, suppressableKind, actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  private static boolean isWhiteSpaceAway(Tree tree, int start, int end) {
    // An empty or reversed gap is not whitespace; adjacency is covered by touches().
    if (start >= end) return false;
    int treeStart = tree.startOffset();
    return isWhiteSpaceAway(tree.text(), start - treeStart, end - treeStart);
  }
  
  public static boolean isWhiteSpaceAway(String text, int start, int end) {
    // Out-of-bounds offsets give false instead of throwing. An empty span gives true.
    return start >= 0 && end <= text.length() && text.substring(start, end).chars().allMatch(c -> CharUtil.isAnySpace((char)c));
  }

  private static TextRange absoluteRange(Node node) {
    return node.textRange().shiftRight(node.tree().startOffset());
  }

  /**
   * @return the range that is used to be replaced by the result of {@link #calcCorrectionFragments(String, TextRange)}.
   * It's the span of the fix and corrector ranges if correctors are present. Otherwise it's the anchor node range.
   * The range will be expanded to be a complete word for convenience.
   */
  public TextRange replacementRange() {
    TextRange result = replacementRange;
    if (result == null) {
      replacementRange = result = calcReplacementRange();
    }
    return result;
  }

  private TextRange calcReplacementRange() {
    if (!correctors.isEmpty()) {
      // Fix ranges are already absolute, while corrector change ranges are tree-relative and get
      // shifted before spanning.
      return expandToWholeWord(TextRange.spanRanges(StreamEx.of(rawFixes())
                                                      .map(f -> f.change.changedRange())
                                                      .append(correctors.stream().map(c -> c.calcChangeRange().shiftRight(anchor.tree().startOffset())))
                                                      .sortedByInt(TextRange::start)));
    }
    return expandToWholeWord(absoluteRange(anchor));
  }

  /**
   * Works in tree-relative offsets and shifts back at the end. An empty range grows to the whole
   * best token at that offset.
   */
  private TextRange expandToWholeWord(TextRange range) {
    Tree tree = anchor.tree();
    int start = range.start() - tree.startOffset();
    int end = range.end() - tree.startOffset();

    Node token = start == end ? tree.findBestNodeAt(start) : tree.findNodeAt(start);
    if (token != null) {
      if (start == end) {
        start = token.startOffset();
        end = token.endOffset();
      }

      Node next = token.nextNode();
      // A start strictly inside the token, or at a token glued without a gap to an alphanumeric
      // next token, moves to the token's start.
      if (token.textRange().containsExclusive(start) || next != null && formOneWord(token, next)) {
        start = token.startOffset();
      }
      if (start == token.startOffset()) {
        Node prev;
        // Extends left across preceding nodes that leave no gap and contain a letter or digit, so
        // a word split into several tokens is covered whole.
        while ((prev = token.prevNode()) != null && prev.endOffset() >= token.startOffset() && !isPunctuation(prev)) {
          token = prev;
          start = token.startOffset();
        }
      }
    }

    // The end side mirrors the start: snap to the end of the containing token, then extend right
    // across gap-free, non-punctuation neighbours.
    token = tree.findNodeAt(end);
    if (token != null) {
      if (token.textRange().containsExclusive(end)) {
        end = token.endOffset();
      }
      if (end == token.endOffset()) {
        Node next;
        while ((next = token.nextNode()) != null && next.startOffset() <= token.endOffset() && !isPunctuation(next)) {
          token = next;
          end = token.endOffset();
        }
      }
    }

    return new TextRange(start, end).shiftRight(tree.startOffset());
  }

  private static boolean isPunctuation(Node node) {
    // A node whose form has no letter or digit counts as punctuation, including an empty form.
    return node.form().chars().noneMatch(Character::isLetterOrDigit);
  }

  private static boolean formOneWord(Node n1, Node n2) {
    // The two nodes must be adjacent with no gap, and both must contain a letter or digit.
    return n1.endOffset() == n2.startOffset()
           && n1.form().chars().anyMatch(Character::isLetterOrDigit)
           && n2.form().chars().anyMatch(Character::isLetterOrDigit);
  }

  public TextRange touchedRange() {
    return TextRange.spanRanges(StreamEx.of(allTouchedNodes()).append(anchor).map(NodeMatch::absoluteRange).append(reportedRanges()).append(replacementRange()));
  }
  
  @ApiStatus.Internal
  public record RawFix(TextChange change, @Nullable String batchId) {}

  /**
   * @return the distinct fixes suggested by all correctors, with absolute offsets.
   * A fix gets the corrector's batch ID only if that corrector suggests a single change.
   */
  @ApiStatus.Internal
  public List<RawFix> rawFixes() {
    List<RawFix> result = _rawFixes;
    if (result == null) {
      _rawFixes = result = calcRawFixes();
    }
    return result;
  }

  private List<RawFix> calcRawFixes() {
    if (correctors.isEmpty()) {
      return List.of();
    }

    Tree tree = anchor.tree();
    int treeStart = tree.startOffset();
    // The text runs from the tree start to the end of the full text, so correctors see
    // tree-relative offsets. Their changes are shifted back to absolute below.
    String text = tree.fullText().substring(treeStart);
    // Deduplicates across correctors while keeping first-seen order. RawFix equality covers the
    // batch ID, so the same change with different batch IDs stays twice.
    Set<RawFix> rawFixes = new LinkedHashSet<>();
    for (NodeCorrector corrector : correctors) {
      List<TextChange> changes = new ArrayList<>();
      for (UnformattedChange c : corrector.calcSuggestions(text)) {
        TextChange tc = c.formatChange(tree);
        // No-op changes are dropped before counting, which affects the batch ID decision below.
        if (tc.changesAnything(text)) {
          changes.add(treeStart == 0 ? tc : tc.mapOffsets(i -> i + treeStart));
        }
      }
      for (TextChange change : changes) {
        // The batch ID is kept only when this corrector produced exactly one effective change. The
        // count is taken after no-op changes are dropped, so a corrector with two suggestions, one
        // of them a no-op, still gets its batch ID.
        rawFixes.add(new RawFix(change, changes.size() == 1 ? corrector.getBatchId(tree) : null));
      }
    }
    return new ArrayList<>(rawFixes);
  }

  static boolean isVisible(NodeMatch match) {
    return match != null && match.preventedBy == null;
  }

  @NotNull
  static String appendPrevention(String preventedBy, NodeMatch match) {
    // When preventedBy is null, the match must carry its own prevention or this throws. "A" with a
    // match prevented by "B" gives "A && B".
    return preventedBy == null ? Objects.requireNonNull(match.preventedBy) : preventedBy + " && " + match.preventedBy;
  }

  /**
   * A list of distinct text changes that would fix the problem.
   * Each fix may contain several disjoint changes.
   */
  public List<TextChange> calcCorrectionChanges() {
    return rawFixes().stream().map(RawFix::change).toList();
  }

  public List<ProblemFix> problemFixes() {
    List<ProblemFix> fixes = this.fixes;
    if (fixes == null) {
      this.fixes = fixes = calcProblemFixes();
    }
    return fixes;
  }

  private List<ProblemFix> calcProblemFixes() {
    List<RawFix> rawFixes = rawFixes();
    if (rawFixes.isEmpty()) return List.of();
    
    Tree tree = anchor.tree();
    int treeStart = tree.startOffset();
    String text = tree.fullText().substring(treeStart);

    List<TextRange> contextRanges = allContextRanges(Lists.transform(rawFixes, RawFix::change), treeStart, text);

    return rawFixes.stream().map(fix -> {
      Map<TextRange, List<TextChange.Replacement>> context2Replacements = StreamEx.of(fix.change.changes())
        .groupingBy(repl -> StreamEx.of(contextRanges).findFirst(cr -> cr.containsInclusive(repl.range())).orElseThrow());
      ArrayList<ProblemFix.Part> parts = new ArrayList<>();
      // All fixes share the same context ranges, so each ProblemFix has the same Context/Skip
      // layout. A context without replacements from this fix becomes plain context.
      for (int i = 0; i < contextRanges.size(); i++) {
        if (i > 0) {
          parts.add(new ProblemFix.Part.Skip());
        }
        TextRange range = contextRanges.get(i);
        List<ProblemFix.Part> contextParts = contextFixParts(treeStart, text, range, context2Replacements.getOrDefault(range, List.of()));
        parts.addAll(contextParts);
      }
      return new ProblemFix(parts.toArray(ProblemFix.Part[]::new), fix.batchId);
    }).toList();
  }

  /**
   * Context text is cut from the sentence by subtracting treeStart, while Change parts keep
   * absolute offsets. With context [10,30) and one replacement [15,18), this yields Context
   * 10..15, Change 15..18, Context 18..30. Replacements are consumed in the given order, which is
   * expected to be ascending.
   */
  private static List<ProblemFix.Part> contextFixParts(int treeStart, String sentence, TextRange contextRange, List<TextChange.Replacement> replacements) {
    ArrayList<ProblemFix.Part> parts = new ArrayList<>();
    // A one-element array lets the lambda update the running start.
    int[] contextStart = new int[]{contextRange.start()};
    IntConsumer addContext = end -> {
      if (end > contextStart[0]) {
        parts.add(new ProblemFix.Part.Context(sentence.substring(contextStart[0] - treeStart, end - treeStart)));
      }
    };
    for (TextChange.Replacement replacement : replacements) {
      addContext.accept(replacement.range().start());
      ai.grazie.text.TextRange platformRange = new ai.grazie.text.TextRange(replacement.range().start(), replacement.range().end());
      parts.add(new ProblemFix.Part.Change(platformRange, replacement.replacement()));
      contextStart[0] = replacement.range().end();
    }
    addContext.accept(contextRange.end());
    return parts;
  }

  private List<TextRange> allContextRanges(Collection<TextChange> changes, int treeStart, String sentence) {
    TextRange sentenceRange = TextRange.fromLength(treeStart, sentence.length());
    StreamEx<TextRange> relevant = changeRanges(changes).append(
      StreamEx.of(explicitlyReportedRanges(ReportingKind.Always)).filter(sentenceRange::containsInclusive));
    // Ranges whose gap is at most 10 characters share one context. With [5,9) and [17,20) the gap
    // is 8 and they merge. With [5,9) and [25,30) the gap is 16, and they stay separate, with a
    // Skip between them.
    return TextRange.mergeConditionally(relevant, (prev, next) -> next.start() - prev.end() <= 10);
  }

  private StreamEx<TextRange> changeRanges(Collection<TextChange> changes) {
    return StreamEx.of(changes).flatCollection(TextChange::changes).map(r -> expandToWholeWord(r.range()));
  }

  /**
   * @param sentence the full text. The result will be based on this text
   * @param range a text range to replace, containing {@link #replacementRange()}
   * @return the string fragments that could replace the given range in the sentence
   */
  @NotNull
  public List<String> calcCorrectionFragments(@NotNull String sentence, @NotNull TextRange range) {
    if (!range.containsInclusive(replacementRange())) {
      throw new IllegalArgumentException("The given range " + range + " doesn't contain " + replacementRange());
    }

    // Each changed sentence is cut by the same prefix and suffix. With a sentence of length 20 and
    // range [5,12), the prefix is 5 and the suffix is 8, so a changed text of length 23 gives
    // substring(5,15). This holds only because every change lies inside the range.
    int prefix = range.start();
    int suffix = sentence.length() - range.end();

    Set<String> result = new LinkedHashSet<>();
    for (RawFix fix : rawFixes()) {
      String changed = fix.change.perform(sentence);
      result.add(changed.substring(prefix, changed.length() - suffix));
    }
    return new ArrayList<>(result);
  }

  public Set<Node> allTouchedNodes() {
    return touchedNodes;
  }

  @Override
  public String toString() {
    List<String> corrections = anchor == null
                               ? List.of("???")
                               : calcCorrectionFragments(" ".repeat(anchor.tree().startOffset()) + anchor.tree().text(), replacementRange());
    return "NodeMatch{" +
           "anchor=" + anchor +
           (traceLog.isEmpty() ? "" : ", trace='" + traceLog + "'") +
           (preventedBy == null ? "" : ", overriddenBy='" + preventedBy + "'") +
           ", message='" + message + '\'' +
           ", corrections='" + corrections + '\'' +
           '}';
  }

  public List<TextRange> hoverReportedRanges() {
    // Hover ranges add the Hover-kind ranges to the reported ones, merging those that touch.
    return TextRange.mergeConditionally(StreamEx.of(reportedRanges()).append(explicitlyReportedRanges(ReportingKind.Hover)),
                                        TextRange::touches);
  }

  public List<TextRange> explicitlyReportedRanges(ReportingKind kind) {
    if (_reportedRanges.isEmpty()) return List.of();

    List<ReportedRange> filtered = _reportedRanges.stream().filter(r -> r.kind == kind).toList();
    if (filtered.isEmpty()) return List.of();

    // A single range is returned as stored, without spanning.
    return filtered.size() == 1 ? List.of(filtered.get(0).range) : spanReportedRanges(filtered);
  }

  /**
   * Finds all possible matches of the given rule in the given tree
   */
  public static List<RuleMatch> matchAll(Rule rule, Tree tree, NodePattern pattern) {
    // The current rule ID is set for the duration of matching and restored in finally, so nested
    // calls give back the outer ID.
    AccessedParameters current = AccessedParameters.current();
    String prevId = current == null ? null : current.ruleId;
    if (current != null) {
      current.ruleId = rule.id;
    }
    try {
      // Each node is matched independently from EMPTY. Nodes without a match yield null and are
      // dropped.
      return StreamEx
        .of(tree.nodes())
        .map(node -> pattern.matchWithPrevention(node, NodeMatch.EMPTY))
        .filter(Objects::nonNull)
        .map(m -> new RuleMatch(rule, m))
        .toList();
    }
    catch (Throwable t) {
      // Any Throwable, including Errors, is rewrapped with the rule ID and tree language.
      throw new RuntimeException("While processing " + rule.id + " in " + tree.language(), t);
    }
    finally {
      if (current != null) {
        current.ruleId = prevId;
      }
    }
  }

  @ApiStatus.Internal
  public record ReportedRange(TextRange range, Tree tree, ReportingKind kind) { }
  
  public record ConsistencyOption(@NotNull String batchId, @NotNull String presentableName) {
    @NotNull
    public String batchId() {
      return batchId;
    }

    @NotNull
    public String presentableName() {
      return presentableName;
    }
  }
  
  public enum ConsistencyScope {
    /**
     * Consistency only on the current sentence/fragment is achieved.
     */
    Fragment,
    
    /**
     * Consistency on the passed document is achieved.
     */
    Document
  }
  
  public enum SuppressableKind {
    UPPERCASE_SENTENCE_START,
    INCOMPLETE_SENTENCE,
    UNFINISHED_SENTENCE,
    UNDECORATED_SENTENCE_SEPARATION,
    UNLIKELY_OPENING_PUNCTUATION
  }

  public Node anchor() {
    return anchor;
  }

  public String message() {
    return message;
  }

  public List<NodeCorrector> correctors() {
    return correctors;
  }

  public Set<Node> touchedNodes() {
    return touchedNodes;
  }

  @Override
  public boolean equals(Object obj) {
    // The lazily computed caches are left out because they derive from the compared fields.
    if (obj == this) return true;
    if (obj == null || obj.getClass() != this.getClass()) return false;
    var that = (NodeMatch) obj;
    return Objects.equals(this.anchor, that.anchor) &&
           Objects.equals(this.touchedNodes, that.touchedNodes) &&
           Objects.equals(this._reportedRanges, that._reportedRanges) &&
           Objects.equals(this.id2Node, that.id2Node) &&
           Objects.equals(this.correctors, that.correctors) &&
           Objects.equals(this.consistencyOptions, that.consistencyOptions) &&
           Objects.equals(this.message, that.message) &&
           Objects.equals(this.consistencyScope, that.consistencyScope) &&
           Objects.equals(this.suppressableKind, that.suppressableKind) &&
           Objects.equals(this.actions, that.actions) &&
           Objects.equals(this.traceLog, that.traceLog) &&
           Objects.equals(this.preventedBy, that.preventedBy) &&
           Objects.equals(this.metadata, that.metadata) &&
           this.hasLowConfidence == that.hasLowConfidence &&
           this.concedeToOtherGrammarCheckers == that.concedeToOtherGrammarCheckers &&
           this.autoFixCapable == that.autoFixCapable;
  }

  @Override
  public int hashCode() {
    return Objects.hash(anchor, touchedNodes, _reportedRanges, id2Node, correctors, consistencyOptions, message, consistencyScope,
                        suppressableKind, actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }
}
