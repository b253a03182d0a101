/*
 * Node wraps a tagged token as one position in a dependency tree. It keeps its index in the tree's
 * node list, its head's index and relation id, and its ordered dependents, and answers queries by
 * indexing into tree.nodes(). Linear walks such as forward, back and nextNode follow list order,
 * while head and hierarchy follow dependency links. phraseStart and phraseEnd combine both to find
 * a contiguous span. Independent taggings, hintable features and flags are computed on first
 * request and cached in fields without locking, so concurrent callers may each compute a value
 * once.
 */
package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.util.CharUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("SpellCheckingInspection")
public class Node extends Tree.Token {
  private final Tree tree;
  /**
   * Relation id, turned into a name by HeadRelations.byId in headRelation.
   */
  final short headRel;
  public final int index;
  /**
   * A negative value marks the root: head() then returns null and hierarchy() stops at this node.
   */
  final int headIndex;
  /**
   * Order matters: the sibling methods step through this list by position, and allDependents hands
   * out this same list.
   */
  final List<Node> dependents;
  /**
   * Caches for tagIndependently and tagIndependentlyLowForm; null means not yet computed.
   */
  private volatile Tree.Token independently;
  private volatile Tree.Token independentlyLow;
  private volatile HintableFeature[] features;
  /**
   * Zero means not yet computed, so a node whose computed flags are zero recomputes them on every
   * flags() call.
   */
  private int flags;

  Node(Tree tree, Tree.Token base, short headRel, int index, int headIndex, List<Node> dependents) {
    super(base);
    this.tree = tree;
    this.headRel = headRel;
    this.index = index;
    this.headIndex = headIndex;
    this.dependents = dependents;
  }

  @Nullable
  public Node skipForward(Predicate<Node> skipWhile) {
    // The stream starts with this node, so it is returned when it does not satisfy skipWhile; null
    // when every node to the end is skipped.
    return forward().dropWhile(skipWhile).findFirst().orElse(null);
  }

  @Nullable
  public Node skipBack(Predicate<Node> skipWhile) {
    return back().dropWhile(skipWhile).findFirst().orElse(null);
  }

  @NotNull
  public Node neighbor(int indexDelta) {
    // No bounds check: a delta that leaves the node list makes the list lookup throw.
    return tree.nodes().get(index + indexDelta);
  }

  public StreamEx<Node> forward() {
    // Starts with this node and ends after the last node, where nextNode returns null.
    return StreamEx.iterate(this, Objects::nonNull, Node::nextNode);
  }

  public StreamEx<Node> nextUntil(@NotNull Node end) {
    // Excludes both ends: for this at index 2 and end at index 5 it yields nodes 3 and 4, and it
    // is empty unless end comes after this.
    return end.isAfter(this) ? forward().skip(1).takeWhile(n -> n != end) : StreamEx.empty();
  }

  public StreamEx<Node> back() {
    return StreamEx.iterate(this, Objects::nonNull, Node::prevNode);
  }

  public boolean hasLemma(@Language("RegExp") String regex) {
    // Compiled on every call; each lemma must match the whole pattern, case-sensitively.
    Pattern pattern = Pattern.compile(regex);
    return lemmaReadings().stream().anyMatch(l -> pattern.matcher(l).matches());
  }

  public boolean hasForm(@Language("RegExp") String regex) {
    // If the regex contains none of the characters isNonRegex looks for, a plain case-insensitive
    // comparison is used instead of compiling a pattern.
    return isNonRegex(regex) ? form().equalsIgnoreCase(regex) : compileFormRegexp(regex).matcher(form()).matches();
  }

  @NotNull
  public Tree.Token tagIndependently() {
    Tree.Token result = independently;
    if (result == null) {
      // Tags the surface form string on its own, so the result depends only on that string and not
      // on the sentence around it.
      independently = result = tree.treeSupport().tagToken(form());
    }
    return result;
  }

  @NotNull
  public Tree.Token tagIndependentlyLowForm() {
    Tree.Token result = independentlyLow;
    if (result == null) {
      independentlyLow = result = tree.treeSupport().tagToken(lowForm());
    }
    return result;
  }

  static Pattern compileFormRegexp(@Language("RegExp") String regex) {
    return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  public List<Node> allDependents() {
    return dependents;
  }

  @Nullable
  public Node findSingleDependent(@Language("RegExp") String relations) {
    List<Node> matching = findDependents(relations);
    return matching.size() == 1 ? matching.get(0) : null;
  }
  
  @NotNull
  public List<Node> findDependents(@Language("RegExp") String relations) {
    // Early return avoids building a matcher for leaf nodes.
    if (dependents.isEmpty()) return List.of();

    HeadRelations.Matcher matcher = HeadRelations.matcher(relations);
    return dependents.stream().filter(matcher::matches).toList();
  }

  @NotNull
  public List<Node> findDependentsWithConj(@Language("RegExp") String relations) {
    List<Node> result = new ArrayList<>();
    result.addAll(findDependents(relations));
    // toList materializes the recursive "conj" chains of each direct match before addAll runs, so
    // result is not modified while it is streamed. Direct matches come first, then their conj
    // descendants.
    result.addAll(StreamEx.of(result).flatMap(dep -> StreamEx.of(dep.findDependentsWithConj("conj"))).toList());
    return result;
  }

  public boolean hasDependent(@Language("RegExp") String relations) {
    return !findDependents(relations).isEmpty();
  }

  public StreamEx<Node> hierarchy() {
    return StreamEx.iterate(this, Objects::nonNull, Node::head);
  }

  @Nullable
  public Node head() {
    // Negative headIndex means this is the root.
    return headIndex < 0 ? null : tree.nodes().get(headIndex);
  }

  public String headRelation() {
    return HeadRelations.byId(headRel);
  }

  public TextRange textRange() {
    return new TextRange(startOffset(), endOffset());
  }

  @NotNull
  public Node phraseStart() {
    Node start = subTreeStart();
    List<Node> nodes = tree.nodes();
    for (int i = index - 1; i > start.index; i--) {
      if (breaksProjectivity(nodes.get(i))) {
        return nodes.get(i + 1);
      }
    }
    return start;
  }

  @NotNull
  public Node phraseEnd() {
    Node end = subTreeEnd();
    List<Node> nodes = tree.nodes();
    for (int i = index + 1; i < end.index; i++) {
      if (breaksProjectivity(nodes.get(i))) {
        return nodes.get(i - 1);
      }
    }
    return end;
  }

  private Node subTreeStart() {
    // Recursively takes the smallest index over this node and all its descendants; subTreeEnd
    // mirrors it with the largest.
    Node result = this;
    for (Node dependent : result.dependents) {
      Node candidate = dependent.subTreeStart();
      if (candidate.isBefore(result)) {
        result = candidate;
      }
    }
    return result;
  }

  private Node subTreeEnd() {
    Node result = this;
    for (Node dependent : result.dependents) {
      Node candidate = dependent.subTreeEnd();
      if (candidate.isAfter(result)) {
        result = candidate;
      }
    }
    return result;
  }

  // true for a non-punctuation ancestor of this node that lies inside its subtree span
  private boolean breaksProjectivity(Node each) {
    return !each.hierarchy().has(this) && !each.hasHeadRelation("punct") && hierarchy().has(each);
  }

  public String phraseText() {
    // Takes the raw sentence text between the phrase bounds, so interior whitespace and
    // punctuation are kept.
    return tree.text().substring(phraseStart().startOffset(), phraseEnd().endOffset());
  }

  public StreamEx<SentenceWithNERAnnotations.Annotation.Label> nerLabels() {
    return nerAnnotations().map(SentenceWithNERAnnotations.Annotation::getLabel);
  }
  
  /**
   * @return the first named-entity label of this node, or null
   */
  public @Nullable SentenceWithNERAnnotations.Annotation.Label nerLabel() {
    return nerLabels().findFirst().orElse(null);
  }

  public StreamEx<SentenceWithNERAnnotations.Annotation> nerAnnotations() {
    // Keeps only annotations whose range covers the node's whole span; an entity overlapping just
    // part of the token is left out.
    return StreamEx.of(tree.namedEntities.stream()).filter(a -> a.getRange().getStart() <= startOffset() && a.getRange().getEndExclusive() >= endOffset());
  }

  boolean structureEquals(Node another) {
    // Compares head link, relation, position, form and readings, but not index or dependents.
    return headIndex == another.headIndex && 
           headRel == another.headRel && 
           startOffset() == another.startOffset() && 
           form().equals(another.form()) &&
           tokenReadings().equals(another.tokenReadings()) &&
           Objects.equals(initialReadings, another.initialReadings);
  }

  @Override
  public String toString() {
    List<SentenceWithNERAnnotations.Annotation.Label> ner = nerLabels().toList();
    return super.toString() + (ner.isEmpty() ? "" : "; " + ner);
  }
  @Contract(pure = true)
  public @Nullable Node nextNode() {
    return index >= tree.nodes().size() - 1 ? null : tree.nodes().get(index + 1);
  }

  @Contract(pure = true)
  public @Nullable Node prevNode() {
    return index < 1 ? null : tree.nodes().get(index - 1);
  }

  public boolean isBefore(@NotNull Node another) {
    return index < another.index;
  }

  public boolean isAfter(@NotNull Node another) {
    return index > another.index;
  }

  public boolean isInPhraseOf(@NotNull Node another) {
    Node head = head();
    // True when another is this node or one of its ancestors, that is, when this node lies in
    // another's subtree.
    return this == another || (head != null && head.isInPhraseOf(another));
  }

  public Tree tree() {
    return tree;
  }

  public org.languagetool.Language language() {
    return tree.language();
  }

  public boolean hasHeadRelation(String relations) {
    String rel = headRelation();
    // Exact equality when no regex metacharacter is found, otherwise String.matches, which must
    // match the whole relation name.
    return isNonRegex(relations) ? rel.equals(relations) : rel.matches(relations);
  }

  private static boolean isNonRegex(String regex) {
    for (int i = 0; i < regex.length(); i++) {
      char c = regex.charAt(i);
      if (c == '|' || c == '.' || c == '*' || c == '?' || c == '(' || c == '[' || c == '\\') {
        return false;
      }
    }
    return true;
  }

  @Nullable
  public Node prevSibling() {
    Node result = prevSiblingIncludingOtherSide();
    Node head = head();
    // Keeps the previous sibling only when it is on the same side of the head. For a head at 4
    // with dependents at 1, 3 and 6, node 6 gets null because 3 is before the head.
    return result != null && head != null && result.isBefore(head) == isBefore(head) ? result : null;
  }

  @Nullable
  public Node prevSiblingIncludingOtherSide() {
    Node head = head();
    if (head == null) {
      return null;
    }

    List<Node> dependents = head.dependents;
    int i = dependents.indexOf(this);
    // The first dependent has no previous sibling.
    return i == 0 ? null : dependents.get(i - 1);
  }

  @Nullable
  public Node nextSibling() {
    Node result = nextSiblingIncludingOtherSide();
    Node head = head();
    return result != null && head != null && result.isBefore(head) == isBefore(head) ? result : null;
  }

  @Nullable
  public Node nextSiblingIncludingOtherSide() {
    Node head = head();
    if (head == null) {
      return null;
    }

    List<Node> dependents = head.dependents;
    int i = dependents.indexOf(this);
    return i == dependents.size() - 1 ? null : dependents.get(i + 1);
  }

  public String presentableText() {
    // Lowercased only when the tree support reports the word as truly lowercase; otherwise the
    // form keeps its original case.
    return tree().treeSupport().isTrulyLowerCase(this) ? lowForm() : form();
  }

  public String quotedPresentableText() {
    return tree().treeSupport().quote(presentableText());
  }

  public StreamEx<String> similarWordsOfPos(@Language("RegExp") String pos) {
    TreeSupport support = tree().treeSupport();
    // Keeps similar words whose context-free tagging has a POS matching pos.
    return StreamEx.of(support.similarWords(form())).filter(s -> support.tagToken(s).hasPos(pos));
  }

  HintableFeature[] hintableFeatures() {
    HintableFeature[] result = features;
    if (result == null) {
      features = result = calcHintableFeatures();
    }
    return result;
  }

  private HintableFeature[] calcHintableFeatures() {
    List<String> lemmas = lemmaReadings();
    int estimatedSize = 2 + lemmas.size() + dependents.size();
    // A LinkedHashSet drops features that are equal by equals while keeping insertion order; with
    // at most one lemma and one dependent, a plain list is used.
    Collection<HintableFeature> result = lemmas.size() <= 1 && dependents.size() <= 1 ? new ArrayList<>(estimatedSize) : new LinkedHashSet<>(estimatedSize);
    // The first argument to create separates the four feature groups: form, relation, lemmas and
    // dependents' relations.
    result.add(HintableFeature.create(1, lowForm()));
    result.add(HintableFeature.create(4, headRelation()));
    for (String lemma : lemmas) {
      result.add(HintableFeature.create(2, lemma.toLowerCase(Locale.ROOT)));
    }
    for (Node dependent : dependents) {
      result.add(HintableFeature.create(8, dependent.headRelation()));
    }
    return result.toArray(new HintableFeature[0]);
  }


  /**
   * @return a node in the same place of the same tree, with another form
   */
  public Node copyWithForm(String form) {
    // The copy is not put into tree.nodes(), so navigation from it (neighbor, head, nextNode)
    // returns the original nodes. It shares the dependents list with this node.
    return new Node(tree, new Tree.Token(startOffset(), form, rawForm(), tokenReadings()), headRel, index, headIndex, dependents);
  }

  /**
   * @return the whitespace right before this node in the sentence
   */
  public String spaceBefore() {
    String text = tree.text();
    // Walks left over characters CharUtil.isAnySpace accepts; empty when the node starts the text
    // or follows a non-space.
    int start = startOffset();
    while (start > 0 && CharUtil.isAnySpace(text.charAt(start - 1))) start--;
    return text.substring(start, startOffset());
  }

  /**
   * @return the whitespace right after this node in the sentence
   */
  public String spaceAfter() {
    String text = tree.text();
    // Walks right over space characters; empty at the end of the text.
    int end = endOffset();
    while (end < text.length() && CharUtil.isAnySpace(text.charAt(end))) end++;
    return text.substring(endOffset(), end);
  }

  int flags() {
    int result = flags;
    if (result == 0) {
      // Computed once per node unless NodeFlags returns zero.
      flags = result = NodeFlags.calcFlags(this);
    }
    return result;
  }
}
