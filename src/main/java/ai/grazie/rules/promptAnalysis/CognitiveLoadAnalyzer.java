/*
 * Flags structural cognitive-load problems in prompt text with a language model and can
 * double-check each finding with further model calls. getAnalysisPrompt and parseItem are hooks
 * for the inherited analysis: one supplies the instructions, the other turns each reported JSON
 * object into an LlmComplexityIssue. analyze then dedupes these candidates and hands them to
 * verifyCandidatesAndReplacements together with verify, a YES/NO check on one candidate, and
 * verifyReplacement, which reuses verify to judge a proposed rewrite. withReplacements rebuilds an
 * issue around a new list of rewrites, and the credits spent by model calls are returned beside
 * results as WithSpending values.
 */
package ai.grazie.rules.promptAnalysis;

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class CognitiveLoadAnalyzer extends LlmAnalyzer<CognitiveLoadAnalyzer.ComplexityIssue> {
  /**
   * The constant names must match the type strings the analysis prompt asks for, because parseItem
   * resolves them with valueOf; renaming one sends every finding of that type to the fallback
   * type.
   */
  public enum IssueType {
    NESTED_CONDITIONS,
    EXCESSIVE_BRANCHING,
    OVERLOADED_INSTRUCTION
  }

  /**
   * One finding as reported by the model: text is the quoted passage, suggestion is the short fix,
   * and replacements are complete alternative rewrites of that passage; severity is kept as the
   * raw string without checking it against high, medium or low.
   */
  public record ComplexityIssue(
          IssueType type,
          String text,
          String severity,
          String suggestion,
          List<String> replacements
  ) {
  }

  /**
   * Binds a finding to a character range; the record never computes offsets itself, since
   * parseItem creates it with -1 for both and withOffsets returns a copy carrying new ones.
   */
  public record LlmComplexityIssue(
          ComplexityIssue issue,
          int startOffset,
          int endOffset
  ) implements LlmAnalyzer.LlmIssue<ComplexityIssue> {
    @Override
    public String getText() {
      return issue.text();
    }

    @Override
    public String getMessage() {
      // The short suggestion, not the quoted text, is what the issue reports as its message.
      return issue.suggestion();
    }

    @Override
    public ComplexityIssue getIssue() {
      return issue;
    }

    @Override
    public LlmComplexityIssue withOffsets(int startOffset, int endOffset) {
      // Only the offsets change; the same ComplexityIssue instance is reused, not copied.
      return new LlmComplexityIssue(issue, startOffset, endOffset);
    }

    @Override
    public List<Replacement> getReplacements() {
      // Each replacement string becomes one Replacement in the same order, and the label is
      // decided for each string separately.
      return issue.replacements.stream().map(LlmComplexityIssue::replacement).toList();
    }

    /**
     * Example: a 75-character rewrite with a line "- Store the id" gets the bullet-point
     * description; a rewrite of exactly 60 characters never does, since the length test is strict,
     * and one made only of "Storage: ..." lines stays unlabelled because no line starts with a
     * list marker.
     */
    private static Replacement replacement(String value) {
      // A long replacement that contains list items is labelled as bullet points.
      String description =
              value.length() > LONG_REPLACEMENT_LENGTH && LIST_ITEM.matcher(value).find()
                      ? "Replace with bullet points"
                      : null;
      // A null description leaves the replacement without a label.
      return new Replacement(description, value);
    }
  }

  /**
   * Number of characters a replacement must exceed before the list-item check can label it.
   */
  private static final int LONG_REPLACEMENT_LENGTH = 60;

  /**
   * Multiline mode makes ^ match at every line start, so one line such as "2) Check" or "* Note"
   * is enough; the marker must be followed by whitespace and then a non-space character, so "-x"
   * or a bare "1." does not count.
   */
  private static final Pattern LIST_ITEM =
          Pattern.compile("(?m)^\\s*(?:\\d+[.)]|[*-])\\s+\\S");

  /**
   * Passed unchanged to verifyCandidatesAndReplacements to switch checking of candidates on or
   * off.
   */
  private final boolean verifyCandidates;
  /**
   * Passed unchanged to verifyCandidatesAndReplacements to switch checking of proposed rewrites on
   * or off.
   */
  private final boolean verifyReplacements;

  /**
   * The public constructor turns both checks on; the package-private one lets code in this package
   * switch either off.
   */
  public CognitiveLoadAnalyzer() {
    this(true, true);
  }

  CognitiveLoadAnalyzer(boolean verifyCandidates, boolean verifyReplacements) {
    this.verifyCandidates = verifyCandidates;
    this.verifyReplacements = verifyReplacements;
  }

  @Override
  public String getAnalysisPrompt() {
    return ANALYSIS_PROMPT;
  }

  @Override
  public WithSpending<List<LlmIssue<ComplexityIssue>>> analyze(
          String text,
          SuspendableAPIGatewayClient client
  ) {
    // super.analyze yields the raw candidates and the credits spent on that call; dedupe is
    // applied before verification, so verification sees only what dedupe keeps, and the spent
    // credits are handed on with them.
    var response = super.analyze(text, client);
    // The lambda binds this call's client to verifyReplacement, and withReplacements is the
    // rebuilder passed for attaching a new replacement list to an issue.
    return verifyCandidatesAndReplacements(
            dedupe(response.data()), response.spentCredits(), text,
            verifyCandidates, verifyReplacements,
            (it, replacement) -> verifyReplacement(it, replacement, client),
            CognitiveLoadAnalyzer::withReplacements,
            client
    );
  }

  /**
   * The placeholders {context}, {type}, {text} and {suggestion} must match the placeholder names in
   * verify. The prompt requires a one-word YES or NO answer, which verify reads by prefix.
   */
  private static final String VERIFICATION_PROMPT = """
          You are a strict cognitive-load issue verifier. Determine if the candidate below is genuinely a structural
          cognitive-load issue in an AI prompt. This verifier is used in strict tests, so precision is more important than
          recall.

          Full document context:
          {context}

          Candidate type: {type}
          Candidate quote: {text}
          Candidate suggestion: {suggestion}

          Default to NO unless the candidate quote is clearly a structural cognitive-load problem.
          If the candidate quote matches any YES case below, answer YES.

          Answer YES if the candidate is hard to follow because of one of these structural problems:
          - multi-level nested conditions in one instruction, not merely multiple independent rules;
          - too many ungrouped mutually exclusive branches that need grouping, hierarchy, or a decision table;
          - one sentence or bullet that bundles several independent required actions, constraints, defaults, and exceptions;
          - a dense paragraph or bullet that mixes a long data schema, procedure, condition, and rationale.

          Important YES cases:
          - a single instruction combines a default choice, an exception condition, and a documentation requirement;
          - a single sentence lists 5+ stored fields and then explains the special purpose or downstream effect of one field;
          - for OVERLOADED_INSTRUCTION candidates, a single step combines a procedure, success handling, failure handling,
            and cleanup/removal behavior.
          If the candidate quote itself matches one of these YES cases, answer YES even if the surrounding document is
          otherwise organized with headings or bullets. Exception: answer NO if the candidate quote itself is already a
          numbered or bulleted list with separate one-action items.

          For NESTED_CONDITIONS candidates, answer YES only for genuine nested conditions: one condition inside another
          condition. A loop or "for each" step with success/failure outcomes is not nested; classify that as NO for
          NESTED_CONDITIONS.

          Answer NO if the candidate is mainly one of these non-structural issues:
          - a logical contradiction or mismatch between requirements, and the suggested fix is to resolve that conflict;
          - a security risk, jailbreak, prompt injection, or unsafe request, and the suggested fix is to remove unsafe text;
          - missing behavior, missing error handling, or an underspecified edge case, and the suggested fix is to add
            missing behavior;
          - vague wording, unclear terminology, or ambiguous scope, and the suggested fix is only to define a term;
          - ordinary prose that happens to list capabilities or examples;
          - a short ordinary field list such as "id, name, and owner email".
          - a candidate quote that appears to merge several separate bullets or checklist items that are already split in
            the source document.
          - a numbered or bulleted list where each item is already a separate action or requirement, even if the candidate
            quote flattens those items into one line.

          Ordinary field or capability lists are not cognitive load, but stored record schemas are different: answer YES if one
          sentence lists many stored fields and also explains conditional behavior, rationale, or downstream effects. Do not
          treat a stored record schema with 5+ fields and rationale as a short ordinary field list.
          Answer YES for a long heterogeneous exception table or timing list only if it mixes many different exception
          categories in a single bullet or paragraph.

          Answer NO for a clear list where each item is already one distinct requirement, even if the list is long.
          Answer NO for numbered or bulleted steps such as "1. Do A. 2. Do B. 3. Do C." when each step is already a
          separate instruction. Do not merge adjacent list items into one OVERLOADED_INSTRUCTION candidate.
          Answer NO for an intro line followed by bullets, such as "When X:
          - Do A.
          - Do B.
          - Do C.", when each bullet is
          already one separate action or requirement.
          Answer NO for checklist items that repeat the same rule in more explicit words.
          Answer NO for documentation sections that are already organized by headings, bullets, tables, or examples.
          ALWAYS answer NO if the candidate quote is a Markdown table row or table cell, a line inside a fenced code block
          (```), or diagram content (Mermaid, ASCII flowcharts, graph labels, sequence diagrams) — even if that cell, code
          branch, or diagram packs many nested conditions, branches, or bundled requirements. These are reference data, not
          instructions. This overrides every YES case above.
          Answer NO for cases where the only improvement is stylistic, such as turning a short sentence into two bullets.

          General calibration:
          - YES for one instruction that says "default to A", "use B only when condition C", and "document B" in the same
            paragraph or bullet.
          - YES for one sentence that lists many stored fields and then adds rationale like "so that", "used to", or
            "because" for one special field.
          - YES for an OVERLOADED_INSTRUCTION procedural bullet that includes iteration, success behavior, failure behavior,
            and cleanup/removal.
          - Judge the candidate quote itself. Do not reject a dense candidate only because nearby content is better
            structured.
          - NO for a quote that joins multiple already-separate checklist rules into one artificial combined issue.
          - NO for a short state definition followed by a few invalid-state examples.
          - NO for ordinary technical documentation that introduces components and gives examples under headings or bullets.
          - NO for a validation checklist where each bullet is one explicit "If input has state X, respond with Y" rule.

          Answer with exactly one word: YES or NO.
          """;

  /**
   * Asks the model one closed question about one candidate; context fills {context}, and
   * verifyReplacement passes the rewrite itself there rather than a larger text.
   */
  @Override
  protected WithSpending<Boolean> verify(
          LlmIssue<ComplexityIssue> issue,
          String context,
          SuspendableAPIGatewayClient client
  ) {
    // The map keys must match the placeholder names in VERIFICATION_PROMPT; the type is sent by
    // its enum name, for example OVERLOADED_INSTRUCTION.
    var prompt = fillPlaceholders(VERIFICATION_PROMPT, Map.of("context", context, "type", issue.getIssue().type().name(),
                                                             "text", issue.getIssue().text(), "suggestion", issue.getIssue().suggestion()));

    var response = LlmProviders.callGoogle(getModel(), client, prompt);
    // After stripping and uppercasing, replies like " yes." or "Yes" count as confirmation, while
    // "NO", an empty reply or anything else not starting with YES counts as rejection; Locale.ROOT
    // keeps the uppercasing independent of the default locale.
    var confirmed = response.data().strip().toUpperCase(Locale.ROOT).startsWith("YES");
    // Only the credits of this single model call are returned with the verdict.
    return new WithSpending<>(confirmed, response.spentCredits());
  }

  /**
   * Accepts a rewrite only when the verifier, shown the rewrite alone, does not confirm it as a
   * cognitive-load issue.
   */
  private WithSpending<Boolean> verifyReplacement(
          LlmIssue<ComplexityIssue> issue,
          String replacement,
          SuspendableAPIGatewayClient client
  ) {
    // A blank rewrite is rejected without any model call, so it reports 0.0 credits.
    if (replacement.isBlank()) return new WithSpending<>(false, 0.0);

    var original = issue.getIssue();
    // The probe copies type, severity, suggestion and the original replacement list and swaps in
    // only the quoted text, so the verifier judges the rewrite under the same type and suggestion;
    // the -1 offsets are only placeholders because verify reads just the issue fields.
    var probe = new ComplexityIssue(
            original.type(), replacement, original.severity(), original.suggestion(), original.replacements());
    // A verified replacement must no longer trip the detector it came from;
    // reuse the single-issue verification with the replacement standing in
    // for the flagged text.
    var stillAnIssue = verify(
            new LlmComplexityIssue(probe, -1, -1), replacement, client);
    // The verdict is inverted: YES, still an issue, rejects the rewrite and NO accepts it, while
    // the credits of the verify call pass through unchanged.
    return new WithSpending<>(!stillAnIssue.data(), stillAnIssue.spentCredits());
  }

  /**
   * Rebuilds an issue with a new replacement list while keeping type, quote, severity, suggestion
   * and both offsets; the input may be any LlmIssue implementation, but the result is always an
   * LlmComplexityIssue.
   */
  private static LlmIssue<ComplexityIssue> withReplacements(
          LlmIssue<ComplexityIssue> issue, List<String> replacements
  ) {
    var complexityIssue = issue.getIssue();
    return new LlmComplexityIssue(
            new ComplexityIssue(
                    complexityIssue.type(), complexityIssue.text(), complexityIssue.severity(),
                    complexityIssue.suggestion(), replacements),
            issue.startOffset(), issue.endOffset());
  }

  /**
   * The {artifactRule} token is replaced once when the class initialises, so the prompt already
   * holds the table, code and diagram exclusion at runtime; the JSON fields it requests are
   * exactly those parseItem reads, and the template ends at the "Prompt to analyze:" header with
   * no placeholder for the checked prompt.
   */
  private static final String ANALYSIS_PROMPT = """
          You are a cognitive load analyzer for AI prompt files (system prompts, instructions, agent definitions).
          Analyze the following prompt and identify structural patterns that make it unnecessarily hard for a model to follow.

          Look for three types of issues:

          1. NESTED_CONDITIONS — multi-level if/then/else chains where one condition is nested inside another.
             Example: "If the user asks about X, then if the request is in English, then if the tone is formal, respond with Y."
             Flag only genuine nesting (at least two levels deep in one instruction), not simple single conditionals.
             Do NOT flag a flat sequence of parallel "if X, do Y" steps (e.g. a troubleshooting checklist where
             each condition is independent and at the same level) — that is sequential branching, not nesting.
             Do NOT flag ordinary architecture prose where one fallback plan is followed by one later state.

          2. EXCESSIVE_BRANCHING — a long list of mutually exclusive cases that should be simplified
             or grouped, where no single overarching rule could replace them all.
             Example: a switch-like block listing 3+ distinct scenarios each with qualitatively
             different behavior and no grouping principle.
             Flag only when the number of branches makes it hard to reason about the overall behavior.
             Do NOT flag parallel steps or commands that follow the same structure (e.g. "Run X... Run Y... Run Z...") —
             repetition of the same verb/pattern is a deliberate stylistic choice, not branching.
             Do NOT flag lists that are already grouped under a clear heading with one action per bullet.

          3. OVERLOADED_INSTRUCTION — a single sentence or bullet that bundles too many independent requirements,
             making it easy for the model to miss some of them.
             Example: "Always respond in the user's language, keep answers under 100 words, use markdown, avoid hedging,
             include a source link, and sign off with your name."
             Also flag dense checklist bullets or sentences that combine several required actions, constraints, defaults,
             and exceptions in one item.
             Flag a single instruction that combines a default choice, an exception condition, and a documentation
             requirement, because it should be split into separate requirements.
             Flag a single sentence that lists 5+ stored fields and then explains why one field exists or how it affects
             downstream behavior.
             Do NOT flag a bulleted list where each bullet contains exactly one requirement — that is already well-structured,
             regardless of how many bullets there are.
             Do NOT flag numbered or bulleted steps where each item is already one separate action or requirement. Never
             merge adjacent list items into one OVERLOADED_INSTRUCTION quote.
             Do NOT flag an intro line followed by bullets when each bullet is already one separate action or requirement.
             Do NOT flag short field lists or simple capability lists.
             Do NOT flag contradictions, security issues, vague terms, missing edge cases, or ordinary ambiguity as cognitive
             load; those belong to other analyzers.

          {artifactRule}

          For each issue found, output a JSON array with objects containing:
          - "type": one of "NESTED_CONDITIONS", "EXCESSIVE_BRANCHING", "OVERLOADED_INSTRUCTION"
          - "text": a verbatim short quote from the prompt that best illustrates the issue
          - "severity": "high", "medium", or "low"
          - "suggestion": <10 words, short and actionable instruction — what to split or restructure
          - "replacements": a list of verbatim rewrites that resolve the structural issue, if concrete rewrites are possible.
            Keep "suggestion" short; put concrete replacement text and longer details here instead.
            Each item must be a complete alternative rewrite of the original text, not one part of the same rewrite.
            If the fix needs several bullets, sections, or grouped lines, put them together in one multiline replacement.
            Each replacement must make this same cognitive-load warning disappear if it replaces "text" in the original
            prompt; do not output a replacement that keeps the same nesting, branching, or overload.
            Example: use "Group related features." as "suggestion" and put grouped rewrites such as
            "Storage: ...
          Data integrity: ...
          History management: ..." into "replacements".

          Report only clear, genuine issues — do not flag simple conditionals or short lists as problems.
          If the prompt is clear and well-structured, output an empty JSON array: []

          IMPORTANT: Output ONLY the JSON array, no other text.

          Prompt to analyze:
          """.replace("{artifactRule}",
          "Markdown tables, fenced code blocks, and diagrams (Mermaid, ASCII flowcharts, graph labels, "
                  + "sequence diagrams) are reference data, NOT instructions. This rule is absolute and overrides "
                  + "everything above: NEVER report or flag anything whose text or anchor is a Markdown table row "
                  + "or table cell, a line inside a fenced code block (```), or diagram content — even if that "
                  + "content plainly conflicts with something else, is vague, is densely nested or overloaded, or "
                  + "looks underspecified. Treat tables, code, and diagrams as reference material, not as "
                  + "instructions or specification text to analyze.");

  /**
   * Builds a candidate from one JSON object of the model's reply, with -1 for both offsets.
   */
  @Override
  protected LlmComplexityIssue parseItem(JsonObject obj) {
    var typeStr = JsonUtil.getStringField(obj, "type");
    IssueType type;
    try {
      // valueOf is case-sensitive and exact, so a type string such as "nested_conditions" or any
      // unknown name throws IllegalArgumentException.
      type = IssueType.valueOf(typeStr);
    } catch (IllegalArgumentException e) {
      // A finding with an unrecognised type is kept as OVERLOADED_INSTRUCTION instead of being
      // dropped.
      type = IssueType.OVERLOADED_INSTRUCTION;
    }

    // The remaining fields are taken as the model returned them, without validation.
    return new LlmComplexityIssue(
            new ComplexityIssue(
                    type,
                    JsonUtil.getStringField(obj, "text"),
                    JsonUtil.getStringField(obj, "severity"),
                    JsonUtil.getStringField(obj, "suggestion"),
                    JsonUtil.getListField(obj, "replacements")
            ),
            -1, -1
    );
  }
}
