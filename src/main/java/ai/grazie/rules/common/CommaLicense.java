/*
 * Describes where commas may or must stand around a phrase, as a node range plus the sides that
 * need a comma and an obligatory flag. allows checks whether an existing comma lies in a licensed
 * punctuation gap. addMissingCommas finds the nodes after which missing commas belong and wraps
 * insertion correctors for them in a PhraseCommaChange. Instances are immutable, and
 * markObligatory returns a copy. The static helpers license both sides of an arbitrary range and
 * return a highlighted match or only its corrector, or null when no comma is missing.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodeRange;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class CommaLicense {
  /**
   * Maps closing punctuation to its opening counterpart. The straight quotes and the backtick map
   * to themselves, and the two guillemets map to each other, so either one can close.
   */
  @SuppressWarnings("StringOperationCanBeSimplified")
  private static final Map<String, String> closing2OpeningPunct = Map.of(
      "`", "`",
      "}", "{", ")", "(", "]", "[",
      "\u2019", "\u2018",
      "'", "'",
      "\u201c", "\u201e",
      "\u00ab", "\u00bb", "\u00bb", "\u00ab",
      "\"", "\"");

  /**
   * An asterisk or dollar sign glued to the phrase end is kept before the comma.
   */
  private static final NodePattern punctuationToMergeAfterWord = NodePattern.N.form("[*$]");
  /**
   * Lets the end move over an ellipsis glued to a closing mark, so that the closing mark can be
   * checked next.
   */
  private static final NodePattern ellipsisBeforeQuote = NodePattern.N.form("\u2026").noSpaceAfter().directlyBefore(
      NodePattern.N.and(node -> closing2OpeningPunct.get(node.form()) != null));

  public final Node start, end;
  /**
   * Which sides the license covers; before or after excludes the other side from allows and from
   * insertion.
   */
  public final NeedCommas need;
  public final boolean obligatory;

  private CommaLicense(Node start, Node end, NeedCommas need, boolean obligatory) {
    this.start = start;
    this.end = end;
    this.need = need;
    this.obligatory = obligatory;
  }

  public boolean allows(Node comma) {
    if (!",".equals(comma.form())) return false;
    // The left gap runs from the nearest non-punctuation node before start to the first
    // non-punctuation node from start on, so a comma anywhere in the punctuation run before the
    // phrase counts.
    if (need != NeedCommas.after &&
        NodeRange.isInRange(comma, PhraseCommaChange.findNonPunctuation(start.back().skip(1)), PhraseCommaChange.findNonPunctuation(start.forward()))) {
      return true;
    }
    // The right gap mirrors the left one: from the last non-punctuation node at or before end to
    // the first one after end.
    if (need != NeedCommas.before &&
        NodeRange.isInRange(comma, PhraseCommaChange.findNonPunctuation(end.back()), PhraseCommaChange.findNonPunctuation(end.forward().skip(1)))) {
      return true;
    }
    return false;
  }

  public static CommaLicense forRange(Node start, Node end, NeedCommas need) {
    return new CommaLicense(start, end, need, false);
  }

  public static CommaLicense forPhrase(Node head, NeedCommas need) {
    return forRange(head.phraseStart(), head.phraseEnd(), need);
  }

  public static CommaLicense forWord(Node node, NeedCommas need) {
    return forRange(node, node, need);
  }

  public CommaLicense markObligatory() {
    return new CommaLicense(start, end, need, true);
  }

  public CommaLicense markObligatoryIf(boolean condition) {
    return condition ? markObligatory() : this;
  }

  @Override
  public String toString() {
    // Prints the covered source text, for example [obligatory around as you know].
    return "[" + (obligatory ? "obligatory " : "") + need + " " + start.tree().text().substring(start.startOffset(), end.endOffset()) + "]";
  }

  public @Nullable PhraseCommaChange addMissingCommas(NodePattern commaOrOpening, NodePattern commaOrClosing) {
    Node beforeComma1 = firstCommaInsertionPosition(commaOrOpening);
    Node beforeComma2 = secondCommaInsertionPosition(commaOrClosing);
    // Returns null when neither side needs an insertion; otherwise the side that needs none gets a
    // null corrector.
    if (beforeComma1 == null && beforeComma2 == null) {
      return null;
    }

    NodeCorrector addBefore = beforeComma1 == null ? null : addCommaDirectlyAfter(beforeComma1);
    NodeCorrector addAfter = beforeComma2 == null ? null : addCommaDirectlyAfter(beforeComma2);
    return new PhraseCommaChange(start, end, addBefore, addAfter);
  }

  public @Nullable Node firstCommaInsertionPosition(NodePattern commaOrOpening) {
    return need == NeedCommas.after ? null : findCommaBeforeInsertionAnchor(start, commaOrOpening);
  }

  public @Nullable Node secondCommaInsertionPosition(NodePattern commaOrClosing) {
    return need == NeedCommas.before ? null : findCommaAfterInsertionAnchor(start, end, commaOrClosing);
  }

  private static @Nullable Node findCommaBeforeInsertionAnchor(Node start, NodePattern commaOrOpening) {
    start = PhraseCommaChange.findNonPunctuation(start.forward());
    // No comma is added if the phrase is all punctuation or already begins with a comma or opening
    // mark, as the caller's pattern defines them.
    if (start == null || commaOrOpening.matches(start)) {
      return null;
    }
    Node prev = start.prevNode();
    // The comma goes after the node before the phrase. This happens only if that node is not a
    // comma or opening mark and a letter word exists at or before it, so no comma is added at the
    // sentence start.
    return prev != null && !commaOrOpening.matches(prev) && prev.skipBack(n -> !CommonPatterns.letterWord.matches(n)) != null ? prev : null;
  }

  private static @Nullable Node findCommaAfterInsertionAnchor(Node start, Node end, NodePattern commaOrClosing) {
    // Steps back over the range's trailing punctuation; if the last real node is already a comma
    // or closing mark, nothing is added.
    end = PhraseCommaChange.findNonPunctuation(end.back());
    if (end == null || commaOrClosing.matches(end)) {
      return null;
    }

    Node next = end.nextNode();
    // A parenthesized group right after the phrase is taken in whole when the ( heads a phrase
    // ending in ), so the comma follows the ).
    if (next != null && "(".equals(next.form())) {
      Node head = next.head();
      Node pair = head == null ? null : head.phraseEnd();
      if (pair != null && ")".equals(pair.form())) {
        end = pair;
        next = end.nextNode();
      }
    }

    if (ellipsisBeforeQuote.matches(next)) {
      end = next;
      next = end.nextNode();
    }
    // extend over closing punctuation whose opening counterpart is inside the phrase
    while (next != null) {
      String opening = closing2OpeningPunct.get(next.form());
      // For example, a range starting at [ and followed by ] moves its end onto the ]. A ) with no
      // ( between start and end stops the loop.
      if (opening == null || start.nextUntil(end).noneMatch(n -> opening.equals(n.form()))) {
        break;
      }
      end = next;
      next = end.nextNode();
    }
    // Only marks touching the end with no gap are merged, as in a trailing * in word*.
    while (next != null && end.endOffset() == next.startOffset() && punctuationToMergeAfterWord.matches(next)) {
      end = next;
      next = end.nextNode();
    }

    next = end.nextNode();
    // The comma is placed only when a next node exists that is not a comma, a closing mark or (,
    // and a letter word follows, so none goes before trailing punctuation.
    return next != null && !commaOrClosing.matches(next) && !"(".equals(next.form()) &&
                                   next.skipForward(n -> !CommonPatterns.letterWord.matches(n)) != null ? end : null;
  }

  public static NodeCorrector addCommaDirectlyAfter(Node node) {
    Node next = node.nextNode();
    // When node and next touch, a space is inserted too, so foo directly followed by bar becomes
    // foo, bar. Otherwise only the comma goes in, before the existing gap.
    return NodeCorrector.insertAfter(node, next != null && node.endOffset() == next.startOffset() ? ", " : ",");
  }

  public static @Nullable NodeCorrector addCommaBefore(Node start, NodePattern commaOrOpening) {
    Node prev = findCommaBeforeInsertionAnchor(start, commaOrOpening);
    return prev != null ? addCommaDirectlyAfter(prev) : null;
  }

  public static @Nullable NodeMatch surroundWithCommas(NodeMatch match, Node start, Node end, String missingBeforeMsg,
                                                       String missingAfterMsg, String missingBothMsg,
                                                       NodePattern commaOrOpening, NodePattern commaOrClosing) {
    // Both sides are always licensed, and the message is chosen by which commas are missing.
    PhraseCommaChange change = forRange(start, end, NeedCommas.around).addMissingCommas(commaOrOpening, commaOrClosing);
    return change == null ? null :
           change.highlightAndCorrect(match).withMessage(change.selectMessage(missingBeforeMsg, missingAfterMsg, missingBothMsg));
  }

  public static NodeCorrector getCorrectorForSurroundWithCommas(NodeRange range, NodePattern commaOrOpening,
                                                                NodePattern commaOrClosing) {
    PhraseCommaChange change = forRange(range.start(), range.end(), NeedCommas.around).addMissingCommas(commaOrOpening, commaOrClosing);
    return change == null ? null : change.correct();
  }

  public enum NeedCommas { before, after, around }
}
