package ai.grazie.rules.promptAnalysis;

import ai.grazie.rules.promptAnalysis.LlmTextOffsetResolver.OffsetRange;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Reading a model's reply and placing its quotes in the analyzed text. */
class LlmResponseTest {
  private final AmbiguityAnalyzer analyzer = new AmbiguityAnalyzer();

  @Test
  void malformedJson() {
    assertEquals(List.of(), analyzer.parseResponse("```json\n[{\"type\": \"QUANTIFIER\", \"text\": \"a few\""));
    assertEquals(List.of(), analyzer.parseResponse("Sorry, I cannot help with that."));
    // Inside a valid array, items that are not objects are skipped.
    var items = analyzer.parseResponse("```json\n[1, {\"type\": \"SCOPE\", \"text\": \"usually\"}]\n```");
    assertEquals(List.of("usually"), items.stream().map(LlmAnalyzer.LlmIssue::getText).toList());
    // A fence without a language is taken off too.
    assertEquals(List.of("a few"), analyzer.parseResponse("```\n[{\"type\": \"QUANTIFIER\", \"text\": \"a few\"}]\n```").stream()
      .map(LlmAnalyzer.LlmIssue::getText).toList());
  }

  @Test
  void missingQuote() {
    String text = "Retry a few times.";
    assertFalse(LlmTextOffsetResolver.resolveOffsetsWithContext(text, "several times", "").isResolved());
    // A context that is not in the text is ignored; the quote is then found on its own.
    assertEquals(new OffsetRange(6, 11), LlmTextOffsetResolver.resolveOffsetsWithContext(text, "a few", "Wait a few seconds."));
    // A long quote found by its start alone ends with the text.
    String line = "Retry a few times when the call fails, then stop.";
    assertEquals(new OffsetRange(0, 49), LlmTextOffsetResolver.resolveOffsetsWithContext(line,
      "Retry a few times when the call fails, then stop and tell the user what went wrong.", ""));
  }

  @Test
  void repeatedQuote() {
    String text = "Use a few tabs.\nThen use a few spaces.";
    assertEquals(new OffsetRange(4, 9), LlmTextOffsetResolver.resolveOffsetsWithContext(text, "a few", ""));
    assertEquals(new OffsetRange(25, 30), LlmTextOffsetResolver.resolveOffsetsWithContext(text, "a few", "Then use a few spaces."));
    // A context quoted without its Markdown emphasis still places the quote.
    String bold = "Use a few tabs.\n**Then** use a few spaces.";
    assertEquals(new OffsetRange(29, 34), LlmTextOffsetResolver.resolveOffsetsWithContext(bold, "a few", "Then use a few spaces."));
  }
}
