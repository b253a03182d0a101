package ai.grazie.rules.promptAnalysis;

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient;
import ai.grazie.model.llm.profile.LLMProfileID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for analyzers that send text to an LLM and parse the issues it reports.
 */
public abstract class LlmAnalyzer<T> {

  public abstract String getAnalysisPrompt();

  /**
   * callGoogle takes this id apart: it drops the first 7 characters ("google-") and turns each
   * digit-dash-digit into digit-dot-digit. Here that gives "gemini-3.1-flash-lite". Any id used
   * here must follow the same pattern.
   */
  private static final LLMProfileID DEFAULT_MODEL = new LLMProfileID("google-gemini-3-1-flash-lite");

  /**
   * This is static, so subclasses cannot override it. It only hides it.
   */
  protected static LLMProfileID getModel() {
    return DEFAULT_MODEL;
  }

  /**
   * Prompt rule telling the model to leave Markdown tables, fenced code and diagrams alone,
   * even when they look malformed.
   */
  protected static final String ARTIFACT_RULE =
    "Markdown tables, fenced code blocks, and diagrams (Mermaid, ASCII flowcharts, graph labels, " +
    "sequence diagrams) are reference data, NOT instructions. This rule is absolute and overrides " +
    "everything above: NEVER report or flag anything whose text or anchor is a Markdown table row " +
    "or table cell, a line inside a fenced code block (```), or diagram content \u2014 even if that " +
    "content plainly conflicts with something else, is vague, is densely nested or overloaded, or " +
    "looks underspecified. Treat tables, code, and diagrams as reference material, not as " +
    "instructions or specification text to analyze.";

  public interface LlmIssue<T> {
    String getText();
    String getMessage();

    /**
     * Optional context used together with {@link #getText()} to locate the issue in the text.
     * Defaults to the empty string.
     */
    default String getContext() {
      return "";
    }

    /**
     * Optional replacements for the quick-fix, each with an optional intent label
     * ({@link Replacement#description()}). Defaults to empty.
     */
    default List<Replacement> getReplacements() { return List.of(); }

    T getIssue();

    /**
     * Start offset (inclusive) of the resolved highlight range inside the analyzed text;
     * negative if it could not be resolved.
     */
    int startOffset();

    /** End offset (exclusive) of the resolved range; see {@link #startOffset()}. */
    int endOffset();

    /**
     * Returns a copy carrying the given resolved offsets.
     */
    LlmIssue<T> withOffsets(int startOffset, int endOffset);
  }

  /**
   * One proposed replacement text for an issue, optionally labelled with the intent it realizes.
   */
  public record Replacement(@Nullable String description, String value) {
    /**
     * The description is null, meaning the replacement has no intent label.
     */
    public Replacement(String value) {
      this(null, value);
    }

    @Nullable
    public String description() {
      return description;
    }
  }


  public WithSpending<List<LlmIssue<T>>> analyze(String text, SuspendableAPIGatewayClient client) {
    try {
      // The prompt and the text are sent as one string. Offsets are later resolved against the
      // text alone, so the prompt length never shifts them.
      var response = LlmProviders.callGoogle(getModel(), client, getAnalysisPrompt() + text);
      System.err.println("Response: " + response);
      // Issues with a negative start are dropped. An unresolved issue keeps whatever offsets it
      // already had, so it is dropped only if those were negative.
      var withOffsets =  parseResponse(response.data()).stream().map(o -> resolveOffsets(o, text)).filter(o -> o.startOffset() >= 0).toList();
      return new WithSpending<>(withOffsets, response.spentCredits());
    } catch (Exception e) {
      System.err.println("Error analyzing text: " + e.getMessage());
      return new WithSpending<>(List.of(), 0);
    }
  }

  public WithSpending<List<LlmIssue<T>>> analyze(Specification<T> specification, SuspendableAPIGatewayClient client) {
    WithSpending<List<LlmIssue<T>>> currentTextIssues = analyze(specification.currentText(), client);

    // With no earlier run to merge, current issues are returned without the verification pass.
    if (specification.previousText() == null || specification.previousIssues().isEmpty()) {
      return currentTextIssues;
    }

    // Current issues go first, so dedupe keeps a fresh issue over an earlier one on the same
    // passage.
    List<LlmIssue<T>> issues = dedupe(combine(currentTextIssues.data(), specification.previousIssues()));


    // Merged issues are anchored again against the current text, so their offsets refer to it.
    List<LlmIssue<T>> retainedIssues = issues.stream()
      .map(o -> resolveOffsets(o.withOffsets(-1, -1), specification.currentText()))
      .filter(o -> o.startOffset() >= 0)
      .toList();

    // Exceptions from getVerified are not caught here and propagate to the caller. Credits from
    // the detection call are added to the verification spend.
    var verified = getVerified(retainedIssues, specification.currentText(), client);
    return new WithSpending<>(verified.data(), verified.spentCredits() + currentTextIssues.spentCredits());
  }

  /**
   * Results are keyed by path. Specification equality includes the texts, so a set can hold two
   * entries with one path. The later one overwrites the first in the map, but both spends are
   * counted.
   */
  public WithSpending<Map<String, List<LlmIssue<T>>>> analyze(Set<Specification<T>> specifications, SuspendableAPIGatewayClient client) {
    Map<String, List<LlmIssue<T>>> result = new LinkedHashMap<>();
    double credits = 0;
    for (Specification<T> specification : specifications) {
      WithSpending<List<LlmIssue<T>>> response = analyze(specification, client);
      result.put(specification.path(), response.data());
      credits += response.spentCredits();
    }

    return new WithSpending<>(result, credits);
  }

  /**
   * Second-pass filter: verifies every issue on its own virtual thread and keeps those that pass,
   * in their original order. A failing verification call fails the whole batch.
   */
  protected WithSpending<List<LlmIssue<T>>> getVerified(List<LlmIssue<T>> issues, String currentText, SuspendableAPIGatewayClient client) {
    List<WithSpending<Boolean>> verdicts;
    // Closing the executor waits for all submitted tasks, so every future is done once the block
    // ends.
    try (var executor = Executors.newVirtualThreadPerTaskExecutor()) {
      List<Future<WithSpending<Boolean>>> futures = issues.stream().map(i -> executor.submit(() -> verify(i, currentText, client))).toList();
      // Futures are read in submission order, so verdicts.get(i) belongs to issues.get(i).
      verdicts = futures.stream().map(f -> {try {return f.get();} catch (InterruptedException | ExecutionException  e) { throw new RuntimeException(e); }}).toList();
    }
    List<LlmIssue<T>> verified = new ArrayList<>();
      for (int i = 0; i < issues.size(); i++) {
        if (verdicts.get(i).data()) verified.add(issues.get(i));
      }

      // Credits from rejected issues count too.
      double totalSpend = verdicts.stream().map(WithSpending::spentCredits).reduce(0.0, Double::sum);
    return new WithSpending<>(verified, totalSpend);
  }

  /**
   * One call of the analyzer's model with the given prompt.
   */
  protected static WithSpending<String> callModel(SuspendableAPIGatewayClient client, String prompt) {
    return LlmProviders.callGoogle(getModel(), client, prompt);
  }

  private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

  /**
   * Fills each {name} of the template that the values name, in one pass, so a placeholder token
   * inside inserted text is left as it is. Values are quoted, so "$" or "\" in them is kept.
   */
  protected static String fillPlaceholders(String template, Map<String, String> values) {
    return PLACEHOLDER.matcher(template).replaceAll(m -> Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group())));
  }

  /**
   * Verifies one issue; by default every issue passes at no cost.
   */
  protected WithSpending<Boolean> verify(LlmIssue<T> issue, String currentText, SuspendableAPIGatewayClient client) {
    return new WithSpending<>(true, 0);
  }

  /**
   * Verifies the candidates, then, if requested, checks each replacement of every accepted
   * candidate and keeps only the replacements that pass.
   *
   * @param replacementVerifier checks whether a replacement text resolves the issue
   * @param withReplacements    rebuilds the issue around the kept replacement texts
   */
  protected WithSpending<List<LlmIssue<T>>> verifyCandidatesAndReplacements(
    List<LlmIssue<T>> candidates,
    double detectionSpend,
    String currentText,
    boolean doVerify,
    boolean doVerifyReplacements,
    BiFunction<LlmIssue<T>, String, WithSpending<Boolean>> replacementVerifier,
    BiFunction<LlmIssue<T>, List<String>, LlmIssue<T>> withReplacements,
    SuspendableAPIGatewayClient client
  ) {
    // When verification is skipped, the candidates come back with only the detection spend.
    if (!doVerify || candidates.isEmpty()) {
      return new WithSpending<>(candidates, detectionSpend);
    }

    var verified = getVerified(candidates, currentText, client);
    double totalSpend = detectionSpend + verified.spentCredits();

    if (!doVerifyReplacements) {
      return new WithSpending<>(verified.data(), totalSpend);
    }

    List<LlmIssue<T>> result = new ArrayList<>(verified.data().size());
    for (LlmIssue<T> card : verified.data()) {
      // An issue without replacements passes through untouched.
      if (card.getReplacements().isEmpty()) {
        result.add(card);
        continue;
      }
      List<String> kept = new ArrayList<>();
      for (Replacement replacement : card.getReplacements()) {
        // Replacements are checked one at a time. Each check costs credits whether it passes or
        // not.
        WithSpending<Boolean> resolves = replacementVerifier.apply(card, replacement.value());
        totalSpend += resolves.spentCredits();

        if (resolves.data()) kept.add(replacement.value());
      }

      // The issue is kept even when no replacement passes, and kept is then empty. Only values are
      // passed on, so replacement descriptions are not carried over.
      result.add(withReplacements.apply(card, kept));
    }


    return new WithSpending<>(result, totalSpend);
  }

  protected static <T> List<LlmIssue<T>> combine(List<LlmIssue<T>> first, List<LlmIssue<T>> second) {
    List<LlmIssue<T>> result = new ArrayList<>(first.size() + second.size());
    result.addAll(first);
    result.addAll(second);

    return result;
  }

  /** Collapses issues flagging the same passage: keeps the first, drops later ones whose anchor contains or is contained in a kept one. */
  protected static <T> List<LlmIssue<T>> dedupe(List<LlmIssue<T>> issues) {
    List<LlmIssue<T>> result = new ArrayList<>();
    for (LlmIssue<T> candidate : issues) {
      // The comparison is quadratic in the number of issues. For example, if " foo bar " is kept,
      // a later "bar" is dropped. An issue whose stripped anchor is empty marks every later issue
      // as a duplicate.
      String anchor = candidate.getText().strip();
      boolean duplicate = result.stream().anyMatch(kept -> {
        String anchorKept = kept.getText().strip();
        return anchor.contains(anchorKept) || anchorKept.contains(anchor);
      });
      if (!duplicate) {
        result.add(candidate);
      }
    }
    return result;
  }

  public record WithSpending<T>(T data, double spentCredits){
    /** Other data at the same spending. */
    public <R> WithSpending<R> withData(R data) { return new WithSpending<>(data, spentCredits); }

    /** This data, with the spending of another call added. */
    public WithSpending<T> plus(WithSpending<?> other) { return new WithSpending<>(data, spentCredits + other.spentCredits); }
  }

  /**
   * Resolves the issue's quoted text, using its context, to an offset range inside the original
   * text. If it cannot be resolved, the issue is returned unchanged.
   */
  private LlmIssue<T> resolveOffsets(LlmIssue<T> issue, String original) {
    LlmTextOffsetResolver.OffsetRange range = LlmTextOffsetResolver.resolveOffsetsWithContext(original, issue.getText(), issue.getContext());
    if (!range.isResolved()) return issue;
    return issue.withOffsets(range.startOffset(), range.endOffset());
  }

  protected abstract LlmIssue<T> parseItem(JsonObject obj);

  // Parses a JSON array of issues, optionally wrapped in a Markdown code fence
  public final List<LlmIssue<T>> parseResponse(String jsonResponse) {
    List<LlmIssue<T>> items = new ArrayList<>();
    try {
      String json = jsonResponse.strip();
      // This removes every "```json" with the whitespace after it, a bare opening fence, and one
      // trailing fence.
      if (json.startsWith("```")) {
        json = json.replaceAll("```json\\s*", "").replaceFirst("^```\\s*", "").replaceAll("```\\s*$", "").strip();
      }

      JsonArray array = JsonUtil.GSON.fromJson(json, JsonArray.class);
      for (JsonElement e : array) {
        // Array elements that are not objects are skipped.
        if (e instanceof JsonObject obj) {
          items.add(parseItem(obj));
        }
      }
    } catch (Exception e) {
      System.err.println("Error parsing response: " + e.getMessage() + "\nResponse: " + jsonResponse);
    }

    return items;
  }

  public record Specification<T>(String path, String currentText, @Nullable String previousText, List<LlmIssue<T>> previousIssues) {
    public Specification(@NotNull String path, @NotNull String currentText) {
      this(path, currentText, null, List.of());
    }

    @Override
    public boolean equals(Object obj) {
      // previousIssues takes no part in equality.
      return obj instanceof Specification<?> other && (path.equals(other.path) && currentText.equals(other.currentText) && Objects.equals(previousText, other.previousText));
    }

    @Override
    public int hashCode() {
      //hash by path only; equal specifications always share a path
      return path.hashCode();
    }

    @Nullable
    public String previousText() {
      return previousText;
    }
  }
}
