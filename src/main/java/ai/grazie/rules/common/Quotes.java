package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.Set;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * The quotation marks of a language, given as opening-closing pairs, e.g. {@code "“” ‘’"}.
 */
public final class Quotes {
  /**
   * A token where an opening quote stands: at the start or after a space, and attached to the next token.
   */
  public static final NodePattern openingPosition = N.noSpaceAfter().and(n -> n.prevNode() == null || n.spaceBefore().length() > 0);
  /**
   * A token where a closing quote stands: attached to the previous token, and at the end or before a space or punctuation.
   */
  public static final NodePattern closingPosition = N.noSpaceBefore().and(n -> n.nextNode() == null || n.spaceAfter().length() > 0 || NodePattern.PUNCT.matches(n.nextNode()));

  /** Any quotation mark of the sentence's language */
  public static final NodePattern ANY = N.and(n -> n.tree().treeSupport().getAllQuotes().matches(n));
  /** Punctuation that may stand inside the quotes at the end of a sentence, as in 'He said "yes."' */
  public static final NodePattern punctAllowedBeforeClosingQuote = N.form("[.!?\u2026]|\\.\\.\\.");

  private final String opening;
  private final String closing;

  public Quotes(String pairs) {
    StringBuilder opening = new StringBuilder();
    StringBuilder closing = new StringBuilder();
    for (String pair : pairs.trim().split("\\s+")) {
      opening.append(pair.charAt(0));
      closing.append(pair.charAt(pair.length() - 1));
    }
    this.opening = opening.toString();
    this.closing = closing.toString();
  }

  public boolean canBeOpeningQuote(String s) {
    return s.length() == 1 && opening.indexOf(s.charAt(0)) >= 0;
  }

  public boolean canBeClosingQuote(String s) {
    return s.length() == 1 && closing.indexOf(s.charAt(0)) >= 0;
  }

  public boolean canBeAnyQuote(String s) {
    return canBeOpeningQuote(s) || canBeClosingQuote(s);
  }

  public boolean matches(Node node) {
    return canBeAnyQuote(node.form());
  }

  public NodePattern opening() {
    return N.and(n -> canBeOpeningQuote(n.form()));
  }

  public NodePattern closing() {
    return N.and(n -> canBeClosingQuote(n.form()));
  }

  public NodePattern any() {
    return N.and(this::matches);
  }

  /** Any of the marks on the wrong side of a quotation */
  public NodePattern asymmetricalRule() {
    return asymmetricalRule(StreamEx.of((opening + closing).chars().mapToObj(c -> String.valueOf((char) c))).toSet());
  }

  /**
   * One of the given marks on the wrong side of a quotation, as "”" opening it, replaced by its
   * counterpart.
   */
  public NodePattern asymmetricalRule(Set<String> marks) {
    return N.and(n -> marks.contains(n.form())).and((node, match) -> {
      char c = node.form().charAt(0);
      boolean atOpening = openingPosition.matches(node), atClosing = closingPosition.matches(node);
      int i = atOpening && !atClosing ? closing.indexOf(c) : atClosing && !atOpening ? opening.indexOf(c) : -1;
      if (i < 0) return null;
      String counterpart = String.valueOf(atOpening ? opening.charAt(i) : closing.charAt(i));
      return counterpart.equals(node.form()) ? null : match.withCorrector(NodeCorrector.replace(node, counterpart));
    });
  }

  /** An opening mark that can't also close a quotation, as "“" but not '"' */
  public NodePattern definitelyOpening() {
    return N.and(n -> canBeOpeningQuote(n.form()) && !canBeClosingQuote(n.form()));
  }

  public NodePattern definitelyClosing() {
    return N.and(n -> canBeClosingQuote(n.form()) && !canBeOpeningQuote(n.form()));
  }
}
