/*
 * Finds vague wording in AI prompt text with a language model, then narrows the results. analyze
 * runs the inherited model pass with ANALYSIS_PROMPT, whose JSON objects parseItem turns into
 * Ambiguity records. It then drops QUANTIFIER and SCOPE items whose text contains no trigger from
 * their closed list, and deduplicates the rest. When verifyCandidates is set, each survivor goes
 * back to the model through verify with VERIFICATION_PROMPT and is judged on a YES or NO answer.
 * The candidate pass's WithSpending is folded into the returned value through withData or plus.
 */
package ai.grazie.rules.promptAnalysis;

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class AmbiguityAnalyzer extends LlmAnalyzer<AmbiguityAnalyzer.Ambiguity> {
    /**
     * Categories a reported item can carry. parseItem maps the model's "type" string onto these by
     * exact, case-sensitive name. Adding a constant requires a new case in matchesClosedList,
     * whose switch expression must be exhaustive to compile.
     */
    public enum AmbiguityType {
        QUANTIFIER,
        REFERENCE,
        TERM,
        SCOPE,
        /**
         * The prompt names four categories; OTHER also receives any type string that valueOf
         * rejects.
         */
        OTHER,
    }

    /**
     * Trigger phrases for QUANTIFIER items, repeated in ANALYSIS_PROMPT's closed list. The
     * post-filter drops a QUANTIFIER item whose text holds none of these. An item whose only
     * trigger appears in the prompt but not here is therefore discarded.
     */
    private static final List<String> QUANTIFIER_TRIGGERS = List.of(
            "a few", "several", "many", "numerous", "most", "some",
            "a couple", "a number of", "multiple", "various",
            "soon", "quickly", "slowly", "regularly", "frequently",
            "rarely", "occasionally", "often",
            "long", "short", "small", "large", "huge", "tiny",
            "briefly", "concisely", "in detail",
            "significantly", "substantially",
            "approximately", "around", "about", "roughly",
            "all possible", "all relevant", "all applicable",
            "all available", "all known", "all reasonable",
            "any relevant", "any applicable"
    );

    /**
     * Conditional phrases for SCOPE items. Like the quantifier list, it has to match the SCOPE
     * list in ANALYSIS_PROMPT, or valid SCOPE results are filtered out.
     */
    private static final List<String> SCOPE_TRIGGERS = List.of(
            "if appropriate", "if relevant", "if needed",
            "when needed", "as needed", "as appropriate",
            "where relevant", "where appropriate",
            "when necessary",
            "if possible", "where possible",
            "if applicable", "in general", "usually",
            "typically", "normally"
    );

    /**
     * Builds one case-insensitive alternation wrapped in word boundaries, with each trigger passed
     * through Pattern.quote so its characters match literally. For ["a few", "many"] the regex is
     * \b(\Qa few\E|\Qmany\E)\b, which finds "Many" in "Many files" but not "manyfold", since the
     * 'f' after "many" leaves no boundary. A hyphen is a non-word character, so "many-to-many"
     * still matches; excluding such compounds is left to the prompts.
     */
    private static Pattern buildPattern(List<String> triggers) {
        return Pattern.compile(
                "\\b(" + String.join("|", triggers.stream().map(Pattern::quote).toList()) + ")\\b",
                Pattern.CASE_INSENSITIVE
        );
    }

    /**
     * Both patterns are built during static initialization, which runs in textual order. They must
     * stay below their trigger lists, or buildPattern would receive null.
     */
    private static final Pattern QUANTIFIER_PATTERN = buildPattern(QUANTIFIER_TRIGGERS);

    private static final Pattern SCOPE_PATTERN = buildPattern(SCOPE_TRIGGERS);

    /**
     * When true, analyze sends each filtered candidate through verify as a second model call; the
     * no-argument constructor sets it to true.
     */
    private final boolean verifyCandidates;

    /**
     * Per-candidate yes/no prompt. verify fills {context} with its context argument, {text} with
     * the flagged wording and {type} with the enum name, then reads the reply for YES.
     */
    private static final String VERIFICATION_PROMPT =
            "You are an ambiguity verifier. Decide whether the highlighted wording in the\n" +
                    "AI prompt below should be flagged as ambiguous.\n\n" +
                    "Classify as YES (ambiguous) if any of the following holds:\n" +
                    "- The wording is a standard vague trigger (e.g. \"a few\", \"many\", \"numerous\",\n" +
                    "  \"soon\", \"approximate\", \"short\", \"rarely\", \"if appropriate\", \"usually\")\n" +
                    "  that is not pinned down by a specific number, range, condition, or\n" +
                    "  definition on the same line. Flag these EVEN in descriptive or\n" +
                    "  documentation-style contexts — the vagueness is a property of the\n" +
                    "  wording itself, not of the surrounding tone.\n" +
                    "- A model following the prompt could reasonably produce different outputs\n" +
                    "  depending on how it interprets the wording.\n" +
                    "- The wording forces the reader to invent a threshold, criterion, or\n" +
                    "  reference that the prompt does not supply.\n\n" +
                    "Classify as NO if any of the following holds:\n" +
                    "- The wording is followed by a concrete number, range, unit, or definition\n" +
                    "  on the same line (e.g. \"a few (2-3) retries\", \"long (>100ms) calls\").\n" +
                    "- The wording is defined or scoped explicitly elsewhere in the prompt.\n" +
                    "- The wording is inside a fenced code block, file path, URL, or shell command.\n" +
                    "- The wording is a heading or table column name.\n" +
                    "- The trigger word is only part of a fixed compound term, hyphenated form,\n" +
                    "  or idiom and is not acting as a quantifier at all (e.g. \"many-to-many\n" +
                    "  relation\", \"one-to-many mapping\", \"long-term support\", \"short-circuit\",\n" +
                    "  \"at most once\", \"about to start\").\n" +
                    "- The sentence containing the wording is purely informational or\n" +
                    "  descriptive (background, examples, explanations, narrative) rather than\n" +
                    "  an instruction, requirement, or behavioral rule directed at the model or\n" +
                    "  reader.\n\n" +
                    "Answer with exactly one word: YES or NO.\n\n" +
                    "Full prompt context:\n" +
                    "{context}\n\n" +
                    "Wording in question: \"{text}\"\n" +
                    "Category: {type}\n";

    public AmbiguityAnalyzer() {
        this(true);
    }

    /**
     * Passing false skips the verification calls, so analyze returns the filtered, deduplicated
     * candidates after one model pass.
     */
    public AmbiguityAnalyzer(boolean verifyCandidates) {
        this.verifyCandidates = verifyCandidates;
    }

    /**
     * Detection prompt returned by getAnalysisPrompt. It lists the same trigger phrases as the two
     * constants above. It asks for a JSON array whose keys (type, text, context, severity,
     * message, replacements) are exactly the ones parseItem reads. The text block's common
     * indentation is stripped first. The {artifactRule} token is then replaced once, at class
     * initialization, with the rule excluding tables, fenced code and diagrams.
     */
    private static final String ANALYSIS_PROMPT =
            """
                You are a semantic ambiguity detector for AI prompt files (system prompts,
                instructions, agent definitions) and behavioral specifications.

                Find SPECIFIC vague words or phrases that appear VERBATIM in the input and
                that would cause a model following the prompt to behave inconsistently.
                Prefer omitting borderline cases over flagging them: only report wording
                that is clearly underspecified by the criteria below.

                REPORT ONLY items whose ambiguous wording appears verbatim in one of the
                closed lists below. If a word feels vague but is NOT in any list, DO NOT
                report it. There are four categories:

                QUANTIFIER — unquantified amount, frequency, duration, length, or
                completeness modifiers. Flag these words/phrases (case-insensitive) when
                used WITHOUT an explicit number, range, unit, or enumerated set on the
                same line:
                    "a few", "several", "many", "numerous", "most", "some", "a couple",
                    "a number of", "multiple", "various",
                    "soon", "quickly", "slowly", "regularly", "frequently", "rarely",
                    "occasionally", "often",
                    "long", "short", "small", "large", "huge", "tiny",
                    "briefly", "concisely", "in detail",
                    "significantly", "substantially",
                    "approximately", "around", "about", "roughly" (when modifying a
                    quantity or describing imprecision),
                    "all possible", "all relevant", "all applicable", "all available",
                    "all known", "all reasonable",
                    "any relevant", "any applicable" (open-ended completeness claims
                    without a bounded or enumerated set).

                REFERENCE — a pronoun or demonstrative ("it", "this", "that", "they", "them",
                "those", "these") whose antecedent is genuinely unclear, i.e. more than one
                noun in the preceding sentence could be the referent.

                TERM — a domain word used WITHOUT a definition AND with multiple plausible
                meanings in context. Do NOT flag a term that is defined or scoped elsewhere
                in the input.

                SCOPE — vague conditional triggers. Flag these literal phrases
                (case-insensitive):
                    "if appropriate", "if relevant", "if needed", "when needed",
                    "as needed", "as appropriate", "where relevant", "where appropriate",
                    "when necessary", "if possible", "where possible", "if applicable",
                    "in general", "usually", "typically", "normally".

                EXTRACTION RULES (apply strictly):
                - "text" MUST be the SHORTEST verbatim substring from the input that contains
                  the ambiguous wording — typically the trigger word itself or a 2-4 word
                  phrase. Do not pad with surrounding context.
                - Preserve the exact case and punctuation from the input.
                - Strip leading Markdown bullet markers ("-", "*", "1.") from "text".
                - Report each unique trigger AT MOST ONCE per document, using its first
                  occurrence in the input.

                ONLY flag wording that appears inside an INSTRUCTION — a directive that
                tells the model or reader what to do, how to behave, or what to produce.
                Instructions include imperatives ("do X", "return Y", "avoid Z"),
                requirements ("must", "should", "may not"), and behavioral rules or
                constraints on the model's output.
                DO NOT flag wording inside purely INFORMATIONAL sentences — descriptive
                prose, background, examples, explanations, definitions, or narrative
                statements about the world that do not prescribe behavior. For example,
                "there have been a number of stage models... each has some merit" is
                descriptive commentary, not an instruction, and its "some" must not be
                flagged. When in doubt whether a sentence is an instruction, do NOT flag.

                DO NOT report:
                - Quantifiers immediately followed by a number, range, or unit on the same
                  line (e.g. "a few (2-3) retries", "long (>100ms) calls").
                - A trigger word that is only part of a fixed compound term, hyphenated
                  form, or idiom and is not acting as a quantifier at all (e.g.
                  "many-to-many relation", "one-to-many mapping", "long-term support",
                  "short-circuit", "at most once", "about to start").
                - Wording inside fenced code blocks, file paths, URLs, or shell commands.
                - Subjective adjectives describing quality ("elegant", "convoluted", "clean",
                  "well-designed").
                - Headings, section titles, or table column names.
                - Contradictions between two or more instructions — cases where a
                  statement conflicts with another instruction elsewhere in the prompt
                  (e.g. "always send weekly emails" vs. "disable all marketing emails").
                  Such conflicts are handled by a separate contradiction analyzer; do NOT
                  report them here even if one of the statements sounds vague on its own.
                - Anything that does not match one of the four categories above.

                OUTPUT FORMAT — a JSON array of objects, each with:
                - "type":         one of "QUANTIFIER", "REFERENCE", "TERM", "SCOPE"
                - "text":         the shortest verbatim ambiguous substring
                - "context":      ONLY when "text" is 1–2 words, the surrounding sentence from the input, verbatim — helps locate the short anchor in the file. Omit (or use empty string) for longer anchors.
                - "severity":     always "warning"
                - "message":      two sentences, <15 words in total.
                                  Sentence 1 (≤9 words) — quote the trigger in single quotes, name its divergent interpretations.
                                  Always start with a capital letter: either "'Trigger' can mean..." (capitalize the quoted word)
                                  or "The word/phrase 'trigger' can mean...".
                                  Sentence 2 (≤6 words) — what to specify or replace.
                - "replacements": a list of concrete verbatim rewrites that, when
                                  substituted in place of "text", FULLY eliminate the
                                  ambiguity (no remaining vagueness, no need for further
                                  clarification). Each replacement must stand on its own
                                  as a complete disambiguation. If you cannot produce a
                                  replacement that completely removes the ambiguity, leave
                                  this array EMPTY — do not include partial, hedged, or
                                  synonym-only rewrites (e.g. "many" → "multiple" is NOT
                                  a full disambiguation and must be omitted).

                If nothing matches the four categories above, output []. Do not invent issues.

                {artifactRule}

                IMPORTANT: Output ONLY the JSON array, no other text.

                Prompt to analyze:
                """.replace("{artifactRule}",
                    "Markdown tables, fenced code blocks, and diagrams (Mermaid, ASCII flowcharts, graph labels, " +
                            "sequence diagrams) are reference data, NOT instructions. This rule is absolute and " +
                            "overrides everything above: NEVER report or flag anything whose text or anchor is a " +
                            "Markdown table row or table cell, a line inside a fenced code block (```), or diagram " +
                            "content — even if that content plainly conflicts with something else, is vague, is " +
                            "densely nested or overloaded, or looks underspecified. Treat tables, code, and diagrams " +
                            "as reference material, not as instructions or specification text to analyze.");

    @Override
    public String getAnalysisPrompt() {
        return ANALYSIS_PROMPT;
    }

    @Override
    public WithSpending<List<LlmIssue<Ambiguity>>> analyze(String contents, SuspendableAPIGatewayClient jbCloudAPI) {
        // The inherited pass yields the raw candidates together with their spending; only the data
        // is reworked below.
        WithSpending<List<LlmIssue<Ambiguity>>> candidates = super.analyze(contents, jbCloudAPI);
        // Filtering runs before dedupe, so items rejected by the closed-list check never take part
        // in duplicate handling.
        List<LlmIssue<Ambiguity>> data = dedupe(candidates.data().stream()
                .filter(issue -> matchesClosedList(issue.getIssue()))
                .toList());
        // Without verification, the filtered list is returned inside the candidate WithSpending
        // through withData.
        if (!verifyCandidates) return candidates.withData(data);
        // The remaining candidates are checked by the inherited getVerified, with the full
        // contents as context. The result is then combined with the candidate pass through plus,
        // so the returned value is built from both passes.
        WithSpending<List<LlmIssue<Ambiguity>>> verified = getVerified(data, contents, jbCloudAPI);
        return verified.plus(candidates);
    }

    /**
     * Drops ambiguities whose text contains no trigger from the closed list
     * of their category. REFERENCE, TERM and OTHER have no closed list and
     * are always allowed.
     */
    private static boolean matchesClosedList(Ambiguity a) {
        return switch (a.type()) {
            case QUANTIFIER -> QUANTIFIER_PATTERN.matcher(a.text()).find();
            case SCOPE -> SCOPE_PATTERN.matcher(a.text()).find();
            case REFERENCE, TERM, OTHER -> true;
        };
    }

    /**
     * Asks the model about one candidate and returns its answer together with the credits that
     * single call spent.
     */
    @Override
    protected WithSpending<Boolean> verify(LlmIssue<Ambiguity> issue, String context, SuspendableAPIGatewayClient jbCloudAPI) {
        Ambiguity a = issue.getIssue();
        // Map.of throws NullPointerException if context or the item's text is null.
        String prompt = fillPlaceholders(VERIFICATION_PROMPT, Map.of("context", context, "text", a.text(), "type", a.type().name()));
        WithSpending<String> response = callModel(jbCloudAPI, prompt);
        // Any reply containing YES after upper-casing counts as confirmed: "Yes." becomes "YES."
        // and passes, while "No" does not. Locale.ROOT keeps the case mapping independent of the
        // default locale.
        boolean confirmed = response.data().strip().toUpperCase(Locale.ROOT).contains("YES");
        return new WithSpending<>(confirmed, response.spentCredits());
    }

    /**
     * Turns one JSON object from the model's reply into an LlmAmbiguity, copying the string fields
     * as given.
     */
    @Override
    protected LlmAmbiguity parseItem(JsonObject obj) {
        AmbiguityType type;
        try {
            // valueOf needs the exact upper-case constant name. A reply of "Scope" or an invented
            // label throws IllegalArgumentException and falls back to OTHER.
            type = AmbiguityType.valueOf(JsonUtil.getStringField(obj, "type"));
        } catch (IllegalArgumentException ex) {
            type = AmbiguityType.OTHER;
        }
        Ambiguity ambiguity = new Ambiguity(type,
                JsonUtil.getStringField(obj, "text"),
                JsonUtil.getStringField(obj, "context"),
                JsonUtil.getStringField(obj, "severity"),
                JsonUtil.getStringField(obj, "message"),
                JsonUtil.getListField(obj, "replacements"));
        // Both offsets are -1 because the parsed item has no position in the text yet; withOffsets
        // produces a copy carrying the located start and end.
        return new LlmAmbiguity(ambiguity, -1, -1);
    }

    /**
     * Components mirror the JSON keys requested by ANALYSIS_PROMPT; type is the only one converted
     * rather than kept as the model's text.
     */
    public record Ambiguity(
            AmbiguityType type,
            String text,
            String context,
            String severity,
            String message,
            List<String> replacements
    ) {
    }

    /**
     * Adapts an Ambiguity to LlmIssue by pairing it with start and end offsets. As a record it is
     * never changed in place, so withOffsets returns a new instance.
     */
    public record LlmAmbiguity(
            Ambiguity issue,
            int startOffset,
            int endOffset
    ) implements LlmIssue<Ambiguity> {

        @Override
        public String getText() {
            return issue.text;
        }

        @Override
        public String getMessage() {
            return issue.message;
        }

        @Override
        public String getContext() {
            return issue.context;
        }

        @Override
        public Ambiguity getIssue() {
            return issue;
        }

        @Override
        public LlmAmbiguity withOffsets(int startOffset, int endOffset) {
            return new LlmAmbiguity(issue, startOffset, endOffset);
        }

        @Override
        public List<Replacement> getReplacements() {
            // Each replacement string becomes one Replacement, kept in the model's order.
            return issue.replacements.stream().map(Replacement::new).toList();
        }
    }
}
