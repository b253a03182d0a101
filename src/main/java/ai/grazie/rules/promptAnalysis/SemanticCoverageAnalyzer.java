/*
 * Finds gaps in a prompt or behavioral specification by asking a language model for a JSON list of
 * candidate issues and then, optionally, asking it again about each candidate. The parent analyzer
 * supplies the first pass; this class provides the instruction text through getAnalysisPrompt and
 * turns each returned JSON object into an LlmCoverageIssue through parseItem. The overriding
 * analyze keeps only candidates whose anchor is a real substring of the input, deduplicates them,
 * and, when verifyCandidates is set, runs the inherited getVerified step, for which verify
 * supplies a single-candidate YES or NO check. Credits from every pass are summed into the
 * WithSpending result.
 */
package ai.grazie.rules.promptAnalysis;

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Semantic coverage gap detection using LLM analysis.
 */
public class SemanticCoverageAnalyzer extends LlmAnalyzer<SemanticCoverageAnalyzer.CoverageIssue> {

  /**
   * The four categories the analysis prompt asks the model to label each gap with; parseItem maps
   * the model's "type" string onto these names exactly, so renaming a constant changes which model
   * answers are recognized and sends the renamed one to the COVERAGE_GAP fallback.
   */
  public enum IssueType {
    COVERAGE_GAP,
    MISSING_ERROR_HANDLING,
    VAGUE_CRITERIA,
    MISSING_EXAMPLE
  }

  /**
   * When true, analyze spends a second round of model calls to confirm the anchored candidates;
   * when false, the filtered and deduplicated first-pass list is returned as is.
   */
  private final boolean verifyCandidates;

  /**
   * Defaults to running the verification pass.
   */
  public SemanticCoverageAnalyzer() {
    this(true);
  }

  /**
   * Passing false trades accuracy for cost, since no per-candidate confirmation calls are made.
   */
  public SemanticCoverageAnalyzer(boolean verifyCandidates) {
    this.verifyCandidates = verifyCandidates;
  }

  /**
   * Builds the instruction text on each call: the text block holds an {artifactRule} token that is
   * swapped for the rule excluding tables, fenced code and diagrams from analysis, so that rule
   * sits just before the output-only instruction. The JSON keys it asks for (type, text, impact,
   * suggestion) are the ones parseItem reads, so a key changed in one place and not the other
   * breaks the mapping. The text ends with the label "Prompt to analyze:".
   */
  @Override
  public String getAnalysisPrompt() {
    String analysisPrompt = """
      You are a semantic coverage analyzer for AI prompt files (system prompts,
      instructions, agent definitions) and behavioral specifications.
      
      FIRST, decide whether the input is a SPECIFICATION at all. Treat the input
      as a specification only if it contains content that defines how a system or
      agent should behave — for example:
      - Imperative instructions ("You must...", "Do not...", "Output in...").
      - Role or persona definitions ("You are a ...").
      - Rules, constraints, or behavioral policies.
      - Acceptance criteria, requirements, or expected output formats.
      
      If the input is NOT a specification — for example a user message, a
      question or request, a conversational exchange, casual narrative prose, or
      a code snippet without surrounding context — output [] immediately and
      stop. Do NOT invent gaps for non-specification inputs.
      
      Otherwise, analyze the specification and identify SERIOUS gaps in its
      behavioral coverage — gaps that would cause a model following the prompt
      to produce materially different functional outputs depending on undefined
      behavior. Be conservative. When in doubt, do NOT report.
      
      REPORT AT MOST 3 GAPS PER DOCUMENT. Most well-formed prompts have 0–2
      qualifying gaps. Reporting more than 3 is a signal you are reaching —
      drop the weakest until you have at most 3. Strongly prefer reporting
      FEWER, HIGHER-IMPACT gaps over a longer list of marginal ones.
      
      Look for four types of issues:
      
      1. COVERAGE_GAP — important scenarios the prompt clearly fails to address.
         QUALIFY only if missing the instruction would change the FUNCTIONAL
         output of the system in a noticeable, downstream-visible way.
         Examples that QUALIFY:
         - The prompt requests output but does not specify its structure,
           format, ordering, or length.
         - The prompt enumerates rules that could conflict for the same input
           and does not say which takes precedence.
         - The prompt mandates specific output but does not say what to do for
           inputs that fall outside its scope (refuse vs default vs error).
         - FORGOTTEN CORNER CASE: the prompt defines an action or capability
           but is silent on a universal aspect that any real implementation
           must answer — specifically:
             * Permissions / authorization: who is allowed to perform the
               action, what to do for unauthorized callers.
             * Default behavior: what to do when an optional input is missing,
               when a parameter is unspecified, or when the user does not
               choose among offered options.
             * Scope boundaries on a stated action: what happens at the edges
               of the described capability (limits, quotas, partial success).
           REQUIRE ALL of:
             * The missing aspect is clearly load-bearing for the feature the
               prompt DOES describe (without it, the feature cannot be
               implemented coherently).
             * A reasonable reader could plausibly construct TWO different
               implementations that both honor the rest of the prompt but
               differ in this aspect.
           If either is unclear, DROP the candidate. Do not invent corner
           cases just because the topic could conceivably arise.
      
      2. MISSING_ERROR_HANDLING — a SPECIFIC error condition the prompt itself
         acknowledges, enumerates, or names, but does not say how to handle.
         QUALIFY only if the prompt explicitly raises the topic of failure,
         error, exception, or edge case in its own text.
         Examples that QUALIFY:
         - "If X fails, you must..." with no follow-up instruction.
         - A listed exception or edge case with no handling rule.
      
      3. VAGUE_CRITERIA — an acceptance criterion, requirement, or success
         condition in the prompt whose key term is genuinely undefined, such
         that two reasonable implementers would produce materially different
         outputs.
         QUALIFY only if ALL of:
         - The vague term DIRECTLY gates a decision the model must make: it
           is the condition under which something happens, the bar an output
           must clear, or the trigger that selects between branches.
           Descriptive flourishes ("a clean summary", "a helpful response")
           do NOT gate decisions and do NOT qualify.
         - The term has no measurable, observable, or enumerated definition
           anywhere in the prompt — AND a competent reader cannot infer one
           from surrounding context, examples, or domain norms.
         - Two competent implementers, given just this prompt, would produce
           outputs that differ in a downstream-visible way because of the
           vagueness alone.
         Examples that QUALIFY:
         - "Mark a ticket as critical if it affects multiple customers" — the
           word "multiple" gates the classification but has no threshold.
         - "Escalate when latency is high" with no latency cutoff.
         - "Reject submissions that are too long" with no length limit.
         Examples that DO NOT qualify (skip these):
         - "high-quality", "well-written", "clear", "concise", "appropriate",
           "professional", "helpful", "friendly" used as descriptive adjectives
           rather than as the gate on a specific decision.
         - Vague words inside a sentence whose surrounding context already
           constrains the meaning (e.g. "a short summary" right after a
           word/character cap is given).
         - Aesthetic or tonal qualifiers that do not change WHICH branch the
           model takes.
      
      4. MISSING_EXAMPLE — an acceptance criterion or output requirement whose
         intent CANNOT be confidently inferred without a concrete example.
         This is the strictest category. Be very reluctant to flag it.
         QUALIFY only if ALL of:
         - Without an example, a competent implementer would produce an output
           that is structurally or categorically wrong — not merely less
           polished.
         - The criterion describes a CUSTOM format, an UNUSUAL classification
           scheme, or a non-obvious mapping that domain knowledge alone does
           not resolve.
         - The prompt nowhere illustrates the criterion, directly or by
           analogy.
         Examples that QUALIFY:
         - A bespoke output schema described in prose ("emit one block per
           finding, with a 2-character severity prefix and a tab-separated
           tail") but never shown.
         - Classification labels whose boundaries are genuinely judgment calls
           with no shared standard (e.g. a project-specific severity scale).
         Examples that DO NOT qualify (skip these):
         - Standard formats the model already knows (JSON, Markdown bullets,
           numbered lists, code blocks).
         - Criteria that are self-explanatory from their plain reading.
         - Classification with well-known meanings ("high/medium/low",
           "info/warning/error") unless the prompt explicitly redefines them.
         - Anything where adding an example would merely restate the rule.
      
      FORBIDDEN GAP PATTERNS (these are NEVER real gaps — automatically reject):
      - Any suggestion that asks how to handle malformed, incomplete, unclear,
        non-code, non-conforming, garbled, or invalid input. Input validation
        is a universal silent assumption, not a gap.
      - Any suggestion about what to do when no issues are found, no matches
        exist, no exceptions are documented, the input is empty, or the model
        has nothing to report. Always obvious from context.
      - Any suggestion about tone, politeness, encouragement, or how warmly
        to phrase output.
      - Any suggestion that requires the model to access external infrastructure
        (lint configurations, schemas, registries, files) that the prompt
        does not mandate.
      - Any suggestion about speculative edge cases the prompt is silent on,
        UNLESS the gap falls under FORGOTTEN CORNER CASE above (permissions,
        default behavior, or scope boundaries on a stated action).
      - Any suggestion that does not materially change the functional output
        a downstream system would receive.
      - Any suggestion that is just the inverse of an explicit contradiction
        already stated in the document.
      - Any VAGUE_CRITERIA flag for words that carry no decision weight, for
        aesthetic or tonal adjectives, or for terms whose meaning is
        constrained by nearby context.
      - Any MISSING_EXAMPLE flag for standard formats (JSON, Markdown, lists,
        code blocks), for criteria that are self-explanatory, for well-known
        classification labels, or for criteria already illustrated elsewhere.
      - Any FORGOTTEN CORNER CASE flag where the missing aspect is not
        clearly load-bearing for the feature actually described.
      
      Before emitting any candidate, check it against EVERY forbidden pattern
      above. If it matches even one, do not emit it.
      
      For each issue found, output a JSON array with objects containing:
      - "type": one of "COVERAGE_GAP", "MISSING_ERROR_HANDLING",
        "VAGUE_CRITERIA", or "MISSING_EXAMPLE"
      - "text": a verbatim short quote from the prompt that anchors the gap. This
        MUST be a real substring of the input. Do NOT output "n/a", "global", or
        any placeholder — if you cannot point to a specific anchor in the text,
        do not report the issue at all.
        For FORGOTTEN CORNER CASE coverage gaps, anchor on the line that
        defines the action or capability the corner case applies to.
        For VAGUE_CRITERIA, anchor on the line containing the vague term.
        For MISSING_EXAMPLE, anchor on the criterion that needs the example.
      - "context": ONLY when "text" is 1–2 words, the surrounding sentence from the input, verbatim — helps locate the short anchor in the file. Omit (or use empty string) when "text" is already a full line.
      - "impact": "high", "medium", or "low"
      - "suggestion": <10 words, short and actionable instruction — what to add or specify.
        For MISSING_EXAMPLE, the suggestion should propose adding a concrete
        example, optionally sketching what it would look like.
      
      Report only clear, actionable gaps that are anchored to a specific part of
      the prompt. Do not invent issues for well-specified prompts.
      
      ANCHOR SELECTION:
      - When the same underlying gap could be anchored to MULTIPLE lines in the
        document, ALWAYS choose the line that appears EARLIEST in document order.
        This is a strict rule, not a preference.
      - Do not report a gap as both "what if X causes Y" and "what if Y comes
        from X" — that is the same gap with two anchors. Pick one (the earlier).
      
      If no issues are found, output an empty JSON array: []
      
      {artifactRule}
      
      IMPORTANT: Output ONLY the JSON array, no other text.
      
      Prompt to analyze:
      """.replace("{artifactRule}",
        "Markdown tables, fenced code blocks, and diagrams (Mermaid, ASCII flowcharts, graph labels, sequence diagrams) are reference data, NOT instructions. This rule is absolute and overrides everything above: NEVER report or flag anything whose text or anchor is a Markdown table row or table cell, a line inside a fenced code block (```), or diagram content \u2014 even if that content plainly conflicts with something else, is vague, is densely nested or overloaded, or looks underspecified. Treat tables, code, and diagrams as reference material, not as instructions or specification text to analyze.");
    return analysisPrompt;
  }

  /**
   * Runs the parent's first pass, then filters by anchor before deduplicating, so dedupe only sees
   * candidates that point at text present in the input. Credits from both passes are reported: for
   * example 4 credits for the first pass and 6 for verification give 10; with verification off
   * only the 4 are returned.
   */
  @Override
  public WithSpending<List<LlmIssue<CoverageIssue>>> analyze(String text, SuspendableAPIGatewayClient client) {
    WithSpending<List<LlmIssue<CoverageIssue>>> candidates = super.analyze(text, client);
    List<LlmIssue<CoverageIssue>> data = dedupe(candidates.data().stream()
      .filter(issue -> hasRealAnchor(issue.getIssue(), text))
      .toList());
    // Skipping verification still returns the first pass's spending so callers see the cost of
    // that call.
    if (!verifyCandidates) return new WithSpending<>(data, candidates.spentCredits());
    var verified = getVerified(data, text, client);
    // Sums both spends; the data is the list the verification step returned, not the
    // pre-verification list.
    return new WithSpending<>(verified.data(), verified.spentCredits() + candidates.spentCredits());
  }

  /**
   * Rejects an anchor that is null, blank after strip, or one of the placeholders n/a, global or
   * none in any letter case; otherwise the stripped anchor must occur in the input. For example "
   * N/A " strips to "N/A", lowercases to "n/a" and is rejected, while " Output JSON " passes only
   * if "Output JSON" appears in the input.
   */
  private static boolean hasRealAnchor(CoverageIssue issue, String input) {
    String anchor = issue.text();
    if (anchor == null) return false;
    String stripped = anchor.strip();
    if (stripped.isEmpty()) return false;
    String lower = stripped.toLowerCase(Locale.ROOT);
    if (lower.equals("n/a") || lower.equals("global") || lower.equals("none")) return false;
    // The stripped form is searched, so whitespace the model adds around the quote does not cause
    // a miss, but inner spacing and letter case must match the input exactly.
    return input.contains(stripped);
  }

  /**
   * Asks the model for a one-word judgement on a single candidate, passing the whole input as
   * context together with the candidate's type, anchor and suggestion; the candidate's impact is
   * not sent. The boolean result carries the credits of that one call.
   */
  @Override
  protected WithSpending<Boolean> verify(LlmIssue<CoverageIssue> issue, String context, SuspendableAPIGatewayClient client) {
    var c = issue.getIssue();
    // The placeholders are filled in one pass, with the full input as {context} and the
    // candidate's fields after it, so tokens inside inserted text are left untouched. The model is
    // told to answer with a single YES or NO word.
    String prompt = fillPlaceholders("""
        You are a coverage gap verifier. Decide whether the candidate gap below is
        a genuine, important gap in the AI prompt. When in doubt, answer NO.

        Classify as YES (genuine gap) ONLY if ALL of the following hold:
        - The prompt MENTIONS OR IMPLIES the topic that the suggestion targets (an
          output field, a behavior, an error condition, a scope, a constraint),
          OR the gap concerns a UNIVERSAL category that any real implementation
          must answer for the feature the prompt does describe — specifically:
          permissions/authorization, default behavior when inputs are unspecified,
          or who-can-do-what scope boundaries on an action the prompt defines.
          For the universal-category path, the missing aspect must be clearly
          LOAD-BEARING for the described feature, not just conceivable.
        - For VAGUE_CRITERIA: the anchor quotes a real criterion whose key term
          DIRECTLY gates a decision the model must make, has no measurable or
          enumerated definition in the prompt, and cannot be inferred from
          surrounding context. Aesthetic, tonal, or descriptive adjectives
          ("high-quality", "clear", "professional", "helpful") do NOT qualify
          unless they are the explicit gate on a specific behavior.
        - For MISSING_EXAMPLE: the anchor quotes a real criterion where, without
          a concrete example, a competent implementer would produce a
          structurally or categorically wrong output. Standard formats (JSON,
          Markdown, lists), self-explanatory criteria, and well-known
          classification labels do NOT qualify.
        - The suggested fix is concrete and unambiguous, and the prompt would
          clearly behave inconsistently without it.
        - The anchor text quotes a real line from the prompt that the gap relates
          to directly.

        Classify as NO if any of the following holds:
        - The suggestion raises a scenario, behavior, or topic that the prompt
          does NOT mention or imply at all, AND it is NOT one of the universal
          categories listed above — pure speculation about unrelated edge cases
          does NOT count as a gap.
        - The situation is already addressed, scoped, or implied elsewhere in the
          prompt.
        - The suggested fix is vague, generic, or restates the obvious.
        - The candidate is purely stylistic or aesthetic.
        - The candidate is fabricated, irrelevant to the prompt's stated purpose,
          or outside the scope of what the prompt is supposed to govern.
        - For VAGUE_CRITERIA: the flagged term is a descriptive adjective rather
          than a decision gate, OR its meaning is constrained by nearby context.
        - For MISSING_EXAMPLE: the criterion is already clear enough that an
          example would only restate it, OR it concerns a standard format /
          well-known classification.
        - For FORGOTTEN CORNER CASE: the missing aspect is not load-bearing for
          the feature actually described.

        Answer with exactly one word: YES or NO.

        Full prompt context:
        {context}

        Candidate gap type: {type}
        Anchor text: "{text}"
        Suggested fix: {suggestion}
        """, Map.of("context", context, "type", c.type().name(), "text", c.text(), "suggestion", c.suggestion()));

    // The model is chosen by getModel() and called through the Google provider helper; the reply
    // text and its credit cost come back together.
    WithSpending<String> response = LlmProviders.callGoogle(getModel(), client, prompt);
    // Any reply whose trimmed, uppercased text contains YES counts as confirmed: " yes\n" becomes
    // "YES" and is true, while "No." becomes "NO." and is false.
    boolean confirmed = response.data().strip().toUpperCase(Locale.ROOT).contains("YES");
    return new WithSpending<>(confirmed, response.spentCredits());
  }

  /**
   * Builds one candidate from a JSON object using its type, text, impact and suggestion string
   * fields; any other keys in the object are not read.
   */
  @Override
  protected LlmCoverageIssue parseItem(JsonObject obj) {
    String typeStr = JsonUtil.getStringField(obj, "type");
    IssueType type;
    // valueOf needs the exact constant name, so a value such as "coverage_gap" or "GAP" throws and
    // falls back to COVERAGE_GAP instead of dropping the candidate.
    try {
      type = IssueType.valueOf(typeStr);
    } catch (IllegalArgumentException e) {
      type = IssueType.COVERAGE_GAP;
    }
    // Impact is kept as the raw string the model gave, with no check against high, medium or low.
    CoverageIssue issue = new CoverageIssue(
        type,
        JsonUtil.getStringField(obj, "text"),
        JsonUtil.getStringField(obj, "impact"),
        JsonUtil.getStringField(obj, "suggestion")
    );
    // Offsets of -1 mark that no position in the input has been assigned yet; withOffsets returns
    // a copy carrying real positions.
    return new LlmCoverageIssue(issue, -1, -1);
  }

  /**
   * Value holder for one model-reported gap: text is the verbatim anchor that hasRealAnchor checks
   * against the input, and suggestion is the short fix text that LlmCoverageIssue exposes as its
   * message.
   */
  public record CoverageIssue(IssueType type, String text, String impact, String suggestion) {}

  /**
   * Adapts a CoverageIssue to the LlmIssue contract; being a record it is immutable, so positions
   * change only by building a new instance.
   */
  public record LlmCoverageIssue(CoverageIssue issue, int startOffset,
                                 int endOffset) implements LlmIssue<CoverageIssue> {

    /**
     * Returns the anchor quote, the same string hasRealAnchor matched against the input.
     */
    @Override
    public String getText() {
      return issue.text();
    }

    /**
     * The suggestion, not the anchor, is what callers receive as the issue message.
     */
    @Override
    public String getMessage() {
      return issue.suggestion;
    }

    @Override
    public CoverageIssue getIssue() {
      return issue;
    }

    /**
     * Keeps the same CoverageIssue and replaces only the two offsets, leaving this instance
     * unchanged.
     */
    @Override
    public LlmCoverageIssue withOffsets(int startOffset, int endOffset) {
      return new LlmCoverageIssue(issue, startOffset, endOffset);
    }
  }
}
