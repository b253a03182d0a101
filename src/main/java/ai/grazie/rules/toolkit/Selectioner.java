/*
 * Computes the growing ranges for extend-selection over a dependency tree. It starts at the token
 * at the selection start and climbs the head chain. For each head, `calcRangesForHead` proposes
 * phrase-based candidates, and these are gathered smallest first. Only a strictly widening chain
 * that encloses the current selection is returned.
 */
package ai.grazie.rules.toolkit;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class Selectioner {
  public List<TextRange> calcExtendSelectionRanges(Tree tree, int startOffset, int endOffset) {
    Node node = tree.findNodeAt(startOffset);
    // With no node at the start offset, nothing can be extended.
    if (node == null) return Collections.emptyList();

    Set<TextRange> allRanges = new LinkedHashSet<>();
    allRanges.add(node.textRange());

    for (; node != null; node = node.head()) {
      List<TextRange> forHead = calcRangesForHead(node);
      // Sorting by length puts each head's narrower candidates before wider ones; the
      // `LinkedHashSet` keeps first-insertion order and drops repeated ranges.
      forHead.sort(Comparator.comparing(r -> r.end() - r.start()));

      allRanges.addAll(forHead);
    }

    TextRange last = new TextRange(startOffset, endOffset);
    List<TextRange> result = new ArrayList<>();
    for (TextRange range : allRanges) {
      // Each kept range must enclose the previously kept one and differ from it. For a selection
      // [5,8) with candidates [5,8), [3,8), [4,9) and [0,12), the result is [3,8) and [0,12).
      if (range.encloses(last) && !range.equals(last)) {
        result.add(range);
        last = range;
      }
    }
    return result;
  }

  @NotNull
  protected List<TextRange> calcRangesForHead(Node head) {
    Node phraseStart = head.phraseStart();
    Node phraseEnd = head.phraseEnd();

    phraseStart = phraseStart.skipForward(n -> "punct".equals(n.headRelation()));
    // Leading `punct` tokens are skipped; if nothing remains before the phrase end, the head
    // yields no ranges.
    if (phraseStart == null || phraseStart.isAfter(phraseEnd)) return Collections.emptyList();

    List<TextRange> result = new ArrayList<>();
    // The untrimmed phrase is added before trailing punctuation is removed, so both variants are
    // offered.
    result.add(new TextRange(phraseStart.startOffset(), phraseEnd.endOffset()));

    //Trim punct characters from the end of the phrase
    phraseEnd = phraseEnd.skipBack(n -> "punct".equals(n.headRelation()));
    if (phraseEnd == null || phraseStart.isAfter(phraseEnd)) return result;

    //A case/cc/cop dependent before the head moves the phrase start right after it
    for (Node dependent : head.findDependents("case|cc|cop")) {
      if (dependent.isBefore(head)) {
        // Each earlier `case`/`cc`/`cop` dependent moves the start; a later match overrides an
        // earlier one.
        phraseStart = Objects.requireNonNull(dependent.nextNode());
        result.add(new TextRange(phraseStart.startOffset(), phraseEnd.endOffset()));
      }
    }

    //Flat and appositional dependents after head
    for (Node dependent : head.findDependents("flat|appos")) {
      if (dependent.isAfter(head)) {
        // This range ends at the dependent's own phrase end, not at the trimmed `phraseEnd`.
        result.add(new TextRange(phraseStart.startOffset(), dependent.phraseEnd().endOffset()));
      }
    }

    //Named entities
    head.nerAnnotations().findFirst().ifPresent(
      a -> result.add(new TextRange(a.component1().getStart(), a.component1().getEndExclusive())));

    for (Node relClause : head.findDependents("acl:relcl|advcl|conj")) {
      //Subclause can be severed from the main sentence
      Node prev = relClause.phraseStart().prevNode();
      // The phrase is cut just before the clause when that token follows the start; the narrowed
      // `phraseEnd` also limits the adverb step below.
      if (prev != null && prev.isAfter(phraseStart)) {
        phraseEnd = prev;
        result.add(new TextRange(phraseStart.startOffset(), phraseEnd.endOffset()));
      }
    }

    //Strip adverbs which modify the rest
    List<Node> adverbs = head.findDependents("advmod").stream().filter(n -> n.isBefore(head)).collect(Collectors.toList());
    if (!adverbs.isEmpty()) {
      Node last = Iterables.getLast(adverbs);
      // Only the last `advmod` before the head matters; the range starts after its phrase and is
      // added only while that start precedes `phraseEnd`.
      Node afterLast = last.phraseEnd().nextNode();
      if (afterLast != null && afterLast.isBefore(phraseEnd)) {
        result.add(new TextRange(afterLast.startOffset(), phraseEnd.endOffset()));
      }
    }
    return result;
  }
}
