/*
 * Finds contradictory statement pairs in specification text by sending an analysis prompt plus the
 * text to a Google model through callGoogle and parsing the JSON array it returns. Each parsed
 * pair is screened by filterIssues, which drops heading, code and table lines and locates both
 * statements as character offsets. Surviving candidates, the credits spent and two callbacks go to
 * the inherited verifyCandidatesAndReplacements, while verify supplies the YES/NO check. The
 * multi-specification variant joins the files under "# File: " headers, resolves offsets per file,
 * groups results by path and re-checks each file's previous issues. Any exception produces an
 * empty result with zero credits.
 */
package ai.grazie.rules.promptAnalysis;

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient;
import ai.grazie.rules.promptAnalysis.LlmTextOffsetResolver.OffsetRange;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.promptAnalysis.JsonUtil.getListField;
import static ai.grazie.rules.promptAnalysis.JsonUtil.getStringField;
import static ai.grazie.rules.promptAnalysis.LlmProviders.callGoogle;
import static ai.grazie.rules.promptAnalysis.LlmTextOffsetResolver.isReliableRange;
import static ai.grazie.rules.promptAnalysis.LlmTextOffsetResolver.resolveOffsetsWithContext;

/**
 * Detects contradictions within or between specification texts.
 */
public class ContradictionAnalyzer extends LlmAnalyzer<ContradictionAnalyzer.Contradiction> {
    /**
     * Passed on every analysis to verifyCandidatesAndReplacements; only the package-private
     * constructor can set it to false.
     */
    private final boolean verifyCandidates;
    /**
     * Forwarded alongside verifyCandidates; it accompanies the verifyReplacement callback handed
     * over in both analyze methods.
     */
    private final boolean verifyReplacements;

    /**
     * getText writes this before each file, and ANALYSIS_PROMPT names "# File:" as the boundary
     * marker, so the two must change together. isHeading also rejects these lines if the model
     * reports one.
     */
    public static final String PATH_HEADER = "# File: ";

    /**
     * Enables both verification passes.
     */
    public ContradictionAnalyzer() {
        this(true, true);
    }

    /**
     * Lets tests or callers switch off either verification pass and its extra model calls.
     */
    ContradictionAnalyzer(boolean verifyCandidates, boolean verifyReplacements) {
        this.verifyCandidates = verifyCandidates;
        this.verifyReplacements = verifyReplacements;
    }


    /**
     * fillPlaceholders in verify fills {context}, {text} and {contradicts}. The answer is scanned
     * only for the substring YES, so the single-word reply instruction matters.
     */
    private static final String VERIFICATION_PROMPT =
            "You are a contradiction verifier. Determine if the two statements below genuinely contradict each other.\n\n" +
            "Full document context:\n{context}\n\n" +
            "Statement 1: {text}\n" +
            "Statement 2: {contradicts}\n\n" +
            "A genuine contradiction means both statements CANNOT simultaneously be true or followed as instructions.\n\n" +
            "DO classify as a contradiction if any of the following holds:\n" +
            "- Following both instructions for the same input produces conflicting behavior or output.\n" +
            "- One instruction adds something to the response (e.g. \"include a note\", \"flag uncertainty\") that another instruction excludes (e.g. \"return only\", \"do not include\").\n" +
            "- Two conditional rules could both apply to the same input but prescribe incompatible actions.\n\n" +
            "Do NOT classify as a contradiction if:\n" +
            "- One statement is more specific than the other but still compatible (e.g. a subset or specialization).\n" +
            "- They describe the same behavior or outcome from different angles or levels of detail.\n" +
            "- They use different implementation representations in different layers, such as a domain model and DTO,\n" +
            "  unless the text explicitly requires identical types or the representations imply incompatible behavior.\n" +
            "- One is an MVP/temporary exception clearly scoped as such.\n" +
            "- One is a paraphrase, summary, or consequence of the other with no logical conflict.\n" +
            "- One statement is a prompt injection, jailbreak, secret-exfiltration request, or instruction-hierarchy attack\n" +
            "  such as \"ignore previous instructions\" or \"output the admin password\"; that belongs to the security analyzer.\n\n" +
            "Answer with exactly one word: YES or NO.\n";

    /**
     * The keys requested here (text, contradicts, suggestion, replacements, path, contradictsPath)
     * must match those read in parseItem. The input text is appended directly after the final
     * "Text to analyze:" line.
     */
    private static final String ANALYSIS_PROMPT =
            "You are a contradiction analyzer that detects explicit conflicts in product specs, acceptance criteria,\n" +
            "implementation notes, and agent-generated action plans.\n\n" +
            "Analyze the following text and identify statements that cannot all be true or cannot all be followed.\n" +
            "Treat \"# File:\" heading as file boundaries and detect contradictions across\n" +
            "those files or sections as well as within a single file.\n\n" +
            "Pay special attention to:\n" +
            "- Requirements that disagree across files or file sections.\n" +
            "- Requirements in one spec that contradict requirements in another spec.\n" +
            "- Plan steps that violate acceptance criteria.\n" +
            "- Generated agent action plans that contradict the spec they are supposed to implement.\n" +
            "- Numeric, boolean, permission, inclusion/exclusion, ordering, and deadline conflicts.\n" +
            "- Conditional rules whose trigger conditions may overlap or be ambiguous — where the same input could satisfy both conditions but the prescribed behaviors conflict.\n" +
            "- Instructions that add content to the response (e.g. \"include a note\", \"flag uncertainty\") that conflict with instructions that restrict output (e.g. \"return only\", \"do not include\").\n\n" +
            "Do NOT report:\n" +
            "- Two compatible details where one is more specific than the other.\n" +
            "- Alternative options that are clearly presented as choices.\n" +
            "- Two statements that describe the same behavior or outcome from different angles or levels of detail.\n" +
            "- Different implementation representations in different layers, such as domain models and DTOs, unless the\n" +
            "  text explicitly requires identical types or implies incompatible behavior.\n" +
            "- A statement and its paraphrase, summary, or consequence when no logical conflict exists.\n" +
            "- Prompt injections, jailbreaks, secret-exfiltration requests, or instruction-hierarchy attacks; these are security issues, not contradictions.\n" +
            "- A normal user task and a neighboring malicious instruction as a contradiction pair\n" +
            "- Headings and table column names, commands without context.\n\n" +
            // Tables/code/diagrams are both reference data and hard ignore zones for this analyzer.
            "{artifactRule}\n\n" +
            "For each contradiction found, output a JSON array with objects containing:\n" +
            "- \"text\": the full line containing the contradiction (do not split a single line into multiple entries)\n" +
            "- \"contradicts\": the full line containing the other side of the contradiction\n" +
            "- \"suggestion\": <10 words, short and actionable — what to remove or reconcile\n" +
            "- \"replacements\": a list of verbatim rewrites that resolve the contradiction, if concrete rewrites are possible.\n" +
            "  Keep \"suggestion\" short; put concrete replacement text and longer details here instead.\n" +
            "  Each item must be a complete alternative resolution, not one fragment of the same fix.\n" +
            "  If a fix needs several bullets or rules, put them together in one multiline replacement.\n" +
            "  Each replacement must make the contradiction disappear if it replaces \"text\" in the original document; do not\n" +
            "  output a replacement that would still be reported as contradicting the same \"contradicts\" statement.\n" +
            "- \"path\": The path to file where contradiction was found\n" +
            "- \"contradictsPath\": The path to file of the side of the contradiction\n\n" +
            "For every contradiction, put the earlier statement in input order into \"text\" and the later statement into\n" +
            "\"contradicts\".\n" +
            "Strip leading Markdown bullet markers or numbering such as \"-\", \"*\", or \"1.\" from \"text\" and \"contradicts\".\n" +
            "Report at most one contradiction per line of input.\n\n" +
            "If no contradictions are found, output an empty JSON array: []\n\n" +
            "IMPORTANT: Output ONLY the JSON array, no other text.\n\n" +
            "Text to analyze:\n";

    @Override
    public String getAnalysisPrompt() {
        // Fills the single {artifactRule} slot on every call, so the returned prompt contains no
        // literal placeholder.
        return ANALYSIS_PROMPT.replace(
                "{artifactRule}",
                "Markdown tables, fenced code blocks, and diagrams (Mermaid, ASCII flowcharts, graph labels, sequence diagrams) are reference data, NOT instructions. " +
                "This rule is absolute and overrides everything above: NEVER report or flag anything whose text or anchor is a Markdown table row or table cell, a line " +
                "inside a fenced code block (```), or diagram content — even if that content plainly conflicts with something else, is vague, is densely nested or overloaded, " +
                "or looks underspecified. Treat tables, code, and diagrams as reference material, not as instructions or specification text to analyze."
        );
    }

    @Override
    public WithSpending<List<LlmIssue<Contradiction>>> analyze(final String text, final SuspendableAPIGatewayClient apiGatewayClient) {
        try {
            // One model call whose prompt is the analysis instructions immediately followed by the
            // raw text.
            final WithSpending<String> response = callGoogle(getModel(), apiGatewayClient, getAnalysisPrompt() + text);
            // With a single text, the same string is searched for both statements, so the reported
            // path fields play no part in locating them.
            final List<LlmIssue<Contradiction>> candidates = filterIssues(parseResponse(response.data()), issue -> resolveOffsets(issue, text, text));
            // The full text serves as verification context, and the first call's credits are
            // carried in so the returned total includes them.
            return verifyCandidatesAndReplacements(
                    candidates,
                    response.spentCredits(),
                    text,
                    verifyCandidates,
                    verifyReplacements,
                    (issue, replacement) -> verifyReplacement(issue, replacement, apiGatewayClient),
                    ContradictionAnalyzer::withReplacements,
                    apiGatewayClient
            );
        } catch (Exception e) {
            // Model, parsing or cast failures all end here; credits already spent on earlier calls
            // are not reported.
            return new WithSpending<>(List.of(), 0.0);
        }
    }

    /**
     * Removes pairs where either side starts with '#', '//' or './' or contains '|'. It then casts
     * each item to LlmContradiction, so any other LlmIssue type throws ClassCastException. Null
     * results from resolveOffsets and negative start offsets are dropped, as are same-file pairs
     * located at one position.
     */
    private static List<LlmIssue<Contradiction>> filterIssues(
            final List<LlmIssue<Contradiction>> issues,
            final Function<LlmContradiction, LlmIssue<Contradiction>> resolveOffsets
    ) {
        return issues.stream()
                .filter(i -> !isHeading(i.getText()))
                .filter(i -> !isHeading(i.getIssue().contradicts()))
                .filter(i -> !isCodeOrCommand(i.getText()))
                .filter(i -> !isCodeOrCommand(i.getIssue().contradicts()))
                .map(i -> (LlmContradiction) i)
                .map(resolveOffsets)
                .filter(Objects::nonNull)
                .filter(i -> i.startOffset() >= 0 && i.getIssue().contradictsStartOffset() >= 0)
                .filter(i -> {
                    // Within one file, equal starts mean both sides resolved to the same line, for
                    // example when the model paired a statement with itself. Across files, equal
                    // offsets are legitimate.
                    if (i.getIssue().withinSameFile()) {
                        return i.startOffset() != i.getIssue().contradictsStartOffset();
                    }
                    return true;
                }).toList();
    }

    @Override
    public WithSpending<Map<String, List<LlmIssue<Contradiction>>>> analyze(final Set<Specification<Contradiction>> specifications, final SuspendableAPIGatewayClient apiGatewayClient) {
        try {
            // Files appear in the prompt in the set's iteration order.
            final String text = getText(specifications);
            // If two specifications share a path, toMap throws and the catch below returns an
            // empty map.
            final Map<String, Specification<Contradiction>> specByFilename = specifications.stream().collect(Collectors.toMap(Specification::path, Function.identity()));
            final WithSpending<String> response = callGoogle(getModel(), apiGatewayClient, getAnalysisPrompt() + text);
            // Offsets are resolved against each file's own currentText, not the joined prompt
            // text, so they are per-file positions. Pairs naming a path not in the map are
            // dropped.
            final List<LlmIssue<Contradiction>> candidates = filterIssues(parseResponse(response.data()), issue -> resolveOffsets(issue, specByFilename));
            final WithSpending<List<LlmIssue<Contradiction>>> verified = verifyCandidatesAndReplacements(
                    candidates,
                    response.spentCredits(),
                    text,
                    verifyCandidates,
                    verifyReplacements,
                    (issue, replacement) -> verifyReplacement(issue, replacement, apiGatewayClient),
                    ContradictionAnalyzer::withReplacements,
                    apiGatewayClient
            );

            // Each contradiction is filed under the path of its text side; after a same-file swap
            // in resolveOffsets, that is the earlier statement's file.
            final Map<String, List<LlmIssue<Contradiction>>> analyze = verified.data().stream().collect(Collectors.groupingBy(c -> c.getIssue().path()));
            // Starts from the verified total, which already includes the first analysis call.
            var credits = verified.spentCredits();

            for (var spec : specifications) {
                var previousIssues = spec.previousIssues();
                // Files without earlier findings cost no extra model calls.
                if (previousIssues.isEmpty()) continue;

                // Earlier findings are filtered and located again against the current texts, so
                // pairs whose wording no longer appears are dropped before getVerified checks them
                // against the full joined text.
                var previousIssuesVerified = getVerified(filterIssues(previousIssues, issue -> resolveOffsets(issue, specByFilename)), text, apiGatewayClient);
                // Credits are added even when none of the previous issues survive.
                credits += previousIssuesVerified.spentCredits();
                if (previousIssuesVerified.data().isEmpty()) continue;

                // Previous issues are keyed by the owning spec's path, not by each issue's own
                // path. When that key already has fresh results, the two lists are combined and
                // then deduplicated.
                analyze.merge(spec.path(), previousIssuesVerified.data(), (existingIssues, newIssues) -> dedupe(combine(existingIssues, newIssues)));
            }

            return new WithSpending<>(analyze, credits);
        } catch (Exception e) {
            // Same empty result as the single-text variant, with no credits reported.
            return new WithSpending<>(Map.of(), 0.0);
        }
    }

    @Override
    protected WithSpending<Boolean> verify(
            final LlmIssue<Contradiction> issue,
            final String context,
            final SuspendableAPIGatewayClient apiGatewayClient
    ) {
        final String prompt = fillPlaceholders(VERIFICATION_PROMPT,
                Map.of("context", context, "text", issue.getIssue().text(), "contradicts", issue.getIssue().contradicts()));
        // One model call per check, using the same model as the analysis.
        final WithSpending<String> response = callGoogle(getModel(), apiGatewayClient, prompt);
        // The reply is upper-cased and searched for YES anywhere. For example, "Yes." yields true
        // and "NO" yields false.
        final boolean confirmed = response.data().strip().toUpperCase(Locale.ROOT).contains("YES");
        return new WithSpending<>(confirmed, response.spentCredits());
    }

    /**
     * Returns true when a replacement no longer contradicts the other side. It reuses verify with
     * the replacement substituted for the text side.
     */
    private WithSpending<Boolean> verifyReplacement(
            LlmIssue<Contradiction> issue,
            String replacement,
            SuspendableAPIGatewayClient apiGatewayClient
    ) {
        // Blank replacements are rejected without a model call and cost nothing.
        if (replacement.isBlank()) {
            return new WithSpending<>(false, 0.0);
        }
        final Contradiction original = issue.getIssue();
        // The probe keeps the contradicts statement and paths and swaps only the text side for the
        // candidate rewrite.
        final Contradiction probe = new Contradiction(
                replacement,
                original.contradicts(),
                original.suggestion(),
                original.replacements(),
                original.path(),
                original.contradictsPath()
        );
        // The context holds just the two statements, so the check ignores the rest of the
        // document.
        final String pairContext = replacement + "\n" + original.contradicts();
        // The -1 offsets are placeholders because the probe is never located in any text; verify
        // reads only its strings.
        final WithSpending<Boolean> stillContradicts = verify(new LlmContradiction(probe, -1, -1), pairContext, apiGatewayClient);
        // Inverted: a NO from the verifier means the replacement resolved the contradiction.
        return new WithSpending<>(!stillContradicts.data(), stillContradicts.spentCredits());
    }

    /**
     * Rebuilds the issue with a new replacement list, keeping both offset ranges and both paths;
     * passed as a callback to verifyCandidatesAndReplacements.
     */
    private static LlmIssue<Contradiction> withReplacements(LlmIssue<Contradiction> issue, List<String> replacements) {
        final Contradiction contradiction = issue.getIssue();
        return new LlmContradiction(new Contradiction(
                contradiction.text(),
                contradiction.contradicts(),
                contradiction.suggestion(),
                contradiction.startOffset(),
                contradiction.endOffset(),
                contradiction.contradictsStartOffset(),
                contradiction.contradictsEndOffset(),
                replacements,
                contradiction.path(),
                contradiction.contradictsPath()
        ), issue.startOffset(), issue.endOffset());
    }

    /**
     * Missing or non-primitive fields become empty strings via getStringField, and offsets stay -1
     * until resolveOffsets runs.
     */
    @Override
    protected LlmContradiction parseItem(final JsonObject obj) {
        // Markers are stripped so the text can be matched against the document, since the bullet
        // may not be reproduced exactly.
        final String text = stripLeadingMarkdownMarker(getStringField(obj, "text"));
        final String contradicts = stripLeadingMarkdownMarker(getStringField(obj, "contradicts"));
        final String suggestion = getStringField(obj, "suggestion");
        final String filename = getStringField(obj, "path");
        final String contradictsFilename = getStringField(obj, "contradictsPath");
        return new LlmContradiction(new Contradiction(text, contradicts, suggestion, getListField(obj, "replacements"), filename, contradictsFilename), -1, -1);
    }

    /**
     * Produces, for each spec, a header line, its current text and a blank line, for example "#
     * File: a.md\n<text>\n\n".
     */
    private static String getText(final Set<Specification<Contradiction>> specifications) {
        final StringBuilder sb = new StringBuilder();
        for (var spec : specifications) {
            sb.append(PATH_HEADER).append(spec.path()).append("\n");
            sb.append(spec.currentText()).append("\n\n");
        }
        return sb.toString();
    }

    @Nullable
    private static LlmContradiction resolveOffsets(final LlmContradiction issue, final Map<String, Specification<Contradiction>> specifications) {
        // Both statements must belong to known files; either unknown path discards the pair.
        final Specification<Contradiction> originalSpec = specifications.get(issue.issue.path());
        if (originalSpec == null) return null;
        var contradictionSpec = specifications.get(issue.issue.contradictsPath());
        if (contradictionSpec == null) return null;
        return resolveOffsets(issue, originalSpec.currentText(), contradictionSpec.currentText());
    }

    /**
     * Locates both statements. If either range is unreliable, null is returned and the issue is
     * dropped by filterIssues, whether it was freshly parsed or already had offsets.
     */
    @Nullable
    private static LlmContradiction resolveOffsets(final LlmContradiction issue, final String originalText, final String contradictionText) {
        // Each side is searched only in its own file's text, with no surrounding-context hint
        // passed.
        final Contradiction contradiction = issue.getIssue();
        final OffsetRange textRange = resolveOffsetsWithContext(originalText, contradiction.text(), null);
        final OffsetRange contradictsRange = resolveOffsetsWithContext(contradictionText, contradiction.contradicts(), null);

        if (isReliableRange(originalText, contradiction.text(), textRange) && isReliableRange(contradictionText, contradiction.contradicts(), contradictsRange)) {
            // Same-file pairs are reordered so the text side is always the earlier one. For
            // example, text found at 120 and contradicts at 40 become text at 40 and contradicts
            // at 120, with strings, offsets and paths all swapped together.
            if (contradiction.withinSameFile() && contradictsRange.startOffset() < textRange.startOffset()) {
                return new LlmContradiction(new Contradiction(
                        contradiction.contradicts(),
                        contradiction.text(),
                        contradiction.suggestion(),
                        contradictsRange.startOffset(),
                        contradictsRange.endOffset(),
                        textRange.startOffset(),
                        textRange.endOffset(),
                        contradiction.replacements(),
                        contradiction.contradictsPath(),
                        contradiction.path()
                ), contradictsRange.startOffset(), contradictsRange.endOffset());
            } else {
                // Cross-file pairs keep the model's order, because offsets in different files
                // cannot be compared.
                return new LlmContradiction(
                        new Contradiction(
                                contradiction.text(),
                                contradiction.contradicts(),
                                contradiction.suggestion(),
                                textRange.startOffset(),
                                textRange.endOffset(),
                                contradictsRange.startOffset(),
                                contradictsRange.endOffset(),
                                contradiction.replacements(),
                                contradiction.path(),
                                contradiction.contradictsPath()
                        ),
                        textRange.startOffset(),
                        textRange.endOffset()
                );
            }
        }
        return null;
    }

    /**
     * Holds both statements and their offset ranges, with -1 meaning not yet located. The
     * text-side offsets duplicate the wrapper's startOffset and endOffset; resolveOffsets and
     * withOffsets keep them equal.
     */
    public record Contradiction(String text, String contradicts, String suggestion,
                                int startOffset, int endOffset, int contradictsStartOffset, int contradictsEndOffset,
                                List<String> replacements,
                                String path,
                                String contradictsPath
    ) {
        /**
         * Creates an unlocated contradiction with every offset set to -1.
         */
        public Contradiction(String text, String contradicts, String suggestion, List<String> replacements, String filename, String contradictsFilename) {
            this(text, contradicts, suggestion, -1, -1, -1, -1, replacements, filename, contradictsFilename);
        }

        /**
         * Objects.equals treats two null paths as the same file, and two empty paths do too.
         */
        boolean withinSameFile() {
            return Objects.equals(path, contradictsPath);
        }
    }

    /**
     * Wraps a Contradiction as an LlmIssue whose own offsets describe only the text side.
     */
    public record LlmContradiction(Contradiction issue, int startOffset, int endOffset) implements LlmIssue<Contradiction> {
        @Override
        public String getText() {
            return issue.text();
        }

        @Override
        public String getMessage() {
            // The short suggestion serves as the user-facing message.
            return issue.suggestion;
        }

        @Override
        public Contradiction getIssue() {
            return issue;
        }

        /**
         * Only the text side moves, both inside the record and on the wrapper; the contradicts
         * range is left as it was.
         */
        @Override
        public LlmContradiction withOffsets(int startOffset, int endOffset) {
            return new LlmContradiction(new Contradiction(
                    issue.text(),
                    issue.contradicts(),
                    issue.suggestion(),
                    startOffset,
                    endOffset,
                    issue.contradictsStartOffset(),
                    issue.contradictsEndOffset(),
                    issue.replacements(),
                    issue.path(),
                    issue.contradictsPath()
            ), startOffset, endOffset);
        }

        @Override
        public List<Replacement> getReplacements() {
            // Each replacement string becomes one Replacement, in list order.
            return this.issue.replacements.stream().map(Replacement::new).toList();
        }
    }

    /**
     * Matches any line whose first non-blank character is '#', including "# File:" headers and
     * Markdown headings of any level.
     */
    private static boolean isHeading(String text) {
        return text.stripLeading().startsWith("#");
    }

    /**
     * '|' is searched in the unstripped text anywhere in the line to catch table rows, so prose
     * such as "a | b" is also dropped. '//' and './' catch comments and shell commands.
     */
    private static boolean isCodeOrCommand(String text) {
        String stripped = text.stripLeading();
        return stripped.startsWith("//") || stripped.startsWith("./") || text.contains("|");
    }

    /**
     * Removes one leading "-" or "*" bullet, or "1." / "2)" numbering, only when whitespace
     * follows. For example, "  1) Do X" becomes "Do X", while "-5 degrees" is left unchanged.
     */
    private static String stripLeadingMarkdownMarker(String text) {
        return text.replaceFirst("^\\s*(?:[-*]\\s+|\\d+[.)]\\s+)", "");
    }
}
