/*
 * Finds where a model-reported text fragment sits in the original input and returns its character
 * range, first narrowing the search to a reported context passage when one is given.
 * resolveOffsetsWithContext resolves the context, checks it with isReliableRange, searches for the
 * fragment inside that slice and shifts the result back; whenever a step fails it searches the
 * whole text instead. resolveOffsets tries case-insensitive direct matches, then the fragment
 * without its leading punctuation, then matches over normalized copies. Normalized indexes are
 * mapped back to original offsets through a per-character range list that normalize builds.
 */
package ai.grazie.rules.promptAnalysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.Strings;

/**
 * Match a model's reported {@code text} fragment back to actual character offsets in the original input.
 * <p>
 * We progressively fall back from an exact case-insensitive match, to a match with leading non-alphanumeric
 * characters stripped, to a normalized match (whitespace collapsed, markdown formatting characters ignored).
 * Each step also tries a short prefix of the fragment when the full fragment is not found.
 */
public class LlmTextOffsetResolver {
  /**
   * Fragments longer than this are retried using only their first 40 characters when the full text
   * is not found.
   */
  private static final int PREFIX_LENGTH = 40;
  /**
   * Sentinel checked through isResolved, which only looks at a negative start.
   */
  private static final OffsetRange UNRESOLVED = new OffsetRange(-1, -1);

  private LlmTextOffsetResolver() {
  }

  /**
   * Offsets found inside the context slice are shifted by the slice start, e.g. context at
   * 100..150 and fragment at 10..15 within it give 110..115.
   */
  static OffsetRange resolveOffsetsWithContext(String original, String reportedText, String context) {
    if (context == null || context.isBlank()) {
      return resolveOffsets(original, reportedText);
    }

    OffsetRange contextRange = resolveOffsets(original, context);
    // A prefix-based context match may cover only part of the context, so the range must still
    // contain the whole normalized context before the search is narrowed to it.
    if (!isReliableRange(original, context, contextRange)) {
      return resolveOffsets(original, reportedText);
    }

    String contextSubstring = original.substring(contextRange.startOffset(), contextRange.endOffset());
    OffsetRange withinContext = resolveOffsets(contextSubstring, reportedText);
    if (!withinContext.isResolved()) {
      // Not found inside the context: resolve the snippet against the whole text instead.
      return resolveOffsets(original, reportedText);
    }

    return new OffsetRange(
        contextRange.startOffset() + withinContext.startOffset(),
        contextRange.startOffset() + withinContext.endOffset()
    );
  }

  private static OffsetRange resolveOffsets(String original, String reportedText) {
    // A literal "n/a" answer is treated like a blank one and never searched for.
    if (reportedText.isBlank() || reportedText.equalsIgnoreCase("n/a")) {
      return UNRESOLVED;
    }

    OffsetRange directMatch = findDirect(original, reportedText);
    if (directMatch.isResolved()) {
      return directMatch;
    }

    // Removes leading characters that are neither letters nor digits, e.g. "- **foo" becomes
    // "foo"; the flag is false when nothing was removed or nothing is left.
    String strippedText = reportedText.replaceFirst("^[^\\p{L}\\p{N}]+", "");
    boolean hasStrippedText = !strippedText.isEmpty() && !strippedText.equals(reportedText);
    if (hasStrippedText) {
      directMatch = findDirect(original, strippedText);
      if (directMatch.isResolved()) {
        return directMatch;
      }
    }

    OffsetRange normalizedMatch = findNormalized(original, reportedText);
    if (normalizedMatch.isResolved()) {
      return normalizedMatch;
    }

    return hasStrippedText ? findNormalized(original, strippedText) : UNRESOLVED;
  }

  /**
   * Returns {@code true} only when {@code range} points at a chunk of {@code original} that meaningfully
   * matches {@code reportedText}.
   */
  public static boolean isReliableRange(String original, String reportedText, OffsetRange range) {
    if (!range.isResolved() || range.endOffset() > original.length()) {
      return false;
    }

    String normalizedOriginalRange = normalizeForRangeCheck(original.substring(range.startOffset(), range.endOffset()));
    String normalizedReportedText = normalizeForRangeCheck(reportedText);
    // Containment rather than equality lets a range that is wider than the text, such as an
    // extended prefix match, still count as reliable.
    return !normalizedReportedText.isBlank() && normalizedOriginalRange.contains(normalizedReportedText);
  }

  private static OffsetRange findDirect(String original, String reportedText) {
    int idx = Strings.CI.indexOf(original, reportedText, 0);
    if (idx >= 0) {
      return new OffsetRange(idx, idx + reportedText.length());
    }

    String prefix = prefix(reportedText);
    if (prefix.equals(reportedText)) {
      return UNRESOLVED;
    }

    idx = Strings.CI.indexOf(original, prefix, 0);
    // The prefix hit is stretched to the full reported length, capped at the input end, e.g. a
    // 60-char fragment whose prefix is found at 10 in a 50-char input gives 10..50.
    return idx >= 0 ? new OffsetRange(idx, Math.min(idx + reportedText.length(), original.length())) : UNRESOLVED;
  }

  private static OffsetRange findNormalized(String original, String reportedText) {
    NormalizedText normalizedOriginal = normalize(original);
    NormalizedText normalizedReportedText = normalize(reportedText);
    if (normalizedReportedText.text().isEmpty()) {
      return UNRESOLVED;
    }

    int idx = Strings.CI.indexOf(normalizedOriginal.text(), normalizedReportedText.text(), 0);
    if (idx >= 0) {
      return normalizedOriginal.toOriginalRange(idx, idx + normalizedReportedText.text().length());
    }

    String prefix = prefix(normalizedReportedText.text());
    if (prefix.equals(normalizedReportedText.text())) {
      return UNRESOLVED;
    }

    idx = Strings.CI.indexOf(normalizedOriginal.text(), prefix, 0);
    // Unlike findDirect, a normalized prefix hit covers only the prefix length.
    return idx >= 0 ? normalizedOriginal.toOriginalRange(idx, idx + prefix.length()) : UNRESOLVED;
  }

  private static NormalizedText normalize(String text) {
    StringBuilder normalized = new StringBuilder(text.length());
    List<OffsetRange> originalRanges = new ArrayList<>();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (isIgnoredMarkdown(text, i)) {
        continue;
      }

      // A whitespace run becomes one space mapped to the whole run; leading whitespace, and a
      // space following another space (for example one left after a skipped marker), are dropped.
      if (Character.isWhitespace(c)) {
        int start = i;
        while (i + 1 < text.length() && Character.isWhitespace(text.charAt(i + 1))) {
          i++;
        }
        if (!normalized.isEmpty() && normalized.charAt(normalized.length() - 1) != ' ') {
          appendNormalized(normalized, originalRanges, ' ', start, i + 1);
        }
        continue;
      }

      appendNormalized(normalized, originalRanges, c, i, i + 1);
    }

    return new NormalizedText(text, normalized.toString(), originalRanges);
  }

  private static void appendNormalized(
        StringBuilder normalized, List<OffsetRange> originalRanges, char c, int originalStart, int originalEnd
  ) {
    normalized.append(c);
    originalRanges.add(new OffsetRange(originalStart, originalEnd));
  }

  private static boolean isIgnoredMarkdown(String text, int offset) {
    char c = text.charAt(offset);
    if (c == '`' || c == '*' || c == '~') {
      return true;
    }
    return c == '_' && isFormattingUnderscore(text, offset);
  }

  /**
   * An underscore between two letters or digits, as in "a_b", is kept; one at a word edge, as in
   * "_x_", counts as formatting.
   */
  private static boolean isFormattingUnderscore(String text, int offset) {
    boolean prevWord = offset > 0 && Character.isLetterOrDigit(text.charAt(offset - 1));
    boolean nextWord = offset + 1 < text.length() && Character.isLetterOrDigit(text.charAt(offset + 1));
    return !prevWord || !nextWord;
  }

  private static String prefix(String text) {
    return text.length() > PREFIX_LENGTH ? text.substring(0, PREFIX_LENGTH) : text;
  }

  /**
   * Example: "1. **Foo**  bar" loses its list marker and stars, collapses to "Foo bar" and
   * lowercases to "foo bar".
   */
  private static String normalizeForRangeCheck(String text) {
    return stripLeadingMarkdownMarker(text)
          .replaceAll("[`*~]", "")
          .replaceAll("\\s+", " ")
          .strip()
          .replaceFirst("^[^\\p{L}\\p{N}]+", "")
          .toLowerCase(Locale.ROOT);
  }

  private static String stripLeadingMarkdownMarker(String text) {
    // Strips one leading bullet ("- ", "* ") or numbered marker ("3. ", "2) ").
    return text.replaceFirst("^\\s*(?:[-*]\\s+|\\d+[.)]\\s+)", "");
  }

  /** {@code [start, end)} character offsets in the original text. {@code -1/-1} when not resolved. */
  public record OffsetRange(int startOffset, int endOffset) {
    public boolean isResolved() {
      return startOffset >= 0;
    }
  }

  private record NormalizedText(String source, String text, List<OffsetRange> originalRanges) {
    /**
     * Widens the mapped range outward over adjacent markdown markers, so "bold" found in
     * "**bold**" maps to 0..8 rather than 2..6.
     */
    private OffsetRange toOriginalRange(int start, int end) {
      // Rejects empty or out-of-bounds normalized ranges before indexing originalRanges.
      if (start < 0 || start >= end || end > text.length()) {
        return UNRESOLVED;
      }
      int originalStart = originalRanges.get(start).startOffset();
      while (originalStart > 0 && isIgnoredMarkdown(source, originalStart - 1)) {
        originalStart--;
      }

      int originalEnd = originalRanges.get(end - 1).endOffset();
      while (originalEnd < source.length() && isIgnoredMarkdown(source, originalEnd)) {
        originalEnd++;
      }
      return new OffsetRange(originalStart, originalEnd);
    }
  }
}
