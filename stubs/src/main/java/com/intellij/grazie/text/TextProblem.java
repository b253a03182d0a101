// Stand-in for the bundled grammar plug-in's com.intellij.grazie.text.TextProblem: a problem a rule finds in a text,
// with the replacements it suggests.
package com.intellij.grazie.text;

import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.util.TextRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextProblem {
  private final Rule rule;
  private final TextContent text;
  private final List<TextRange> highlightRanges;

  protected TextProblem(Rule rule, TextContent text, TextRange highlightRange) {
    this.rule = rule;
    this.text = text;
    this.highlightRanges = List.of(highlightRange);
  }

  public Rule getRule() {
    return rule;
  }

  public TextContent getText() {
    return text;
  }

  /** The ranges to highlight in the text. */
  public List<TextRange> getHighlightRanges() {
    return highlightRanges;
  }

  public @Nullable TextRange getPatternRange() {
    return null;
  }

  public abstract @NotNull String getShortMessage();

  public abstract @NotNull @InspectionMessage String getDescriptionTemplate(boolean isOnTheFly);

  public @NotNull List<Suggestion> getSuggestions() {
    return List.of();
  }

  public boolean shouldSuppressInCodeLikeFragments() {
    return true;
  }

  /** A replacement of a range of the text. */
  public record Suggestion(TextRange range, String replacement) {
    public static Suggestion replace(TextRange range, CharSequence replacement) {
      return new Suggestion(range, replacement.toString());
    }

    public String getPresentableText() {
      return replacement;
    }
  }
}
