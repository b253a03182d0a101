/*
 * Compares LanguageTool warnings with Grazie's on each checked text and reports the LanguageTool
 * ones Grazie does not reproduce. The constructor loads the language's YAML test data and collects
 * the LanguageTool rule ids counted as covered, then sets which rules the checker runs according
 * to the filter. `checkText` runs Grazie, then LanguageTool, keeps only the uncovered LanguageTool
 * matches and adds them to a per-rule counter. `coverageStatistics` reads that counter, so it
 * gives meaningful output only after texts have been checked.
 */
package ai.grazie.rules.testFramework;

import ai.grazie.rules.LTRuleInfo;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.text.exclusions.TextWithExclusions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.languagetool.JLanguageTool;
import org.languagetool.rules.RuleMatch;
import org.languagetool.rules.TextLevelRule;

/**
 * Runs a {@link JLanguageTool} instance to collect its warnings
 * and removes those already covered by the {@link QACorpusRunner.TextResult#all} warnings produced by Grazie.
 */
@NullMarked
public class LTComparisonRunner extends QACorpusRunner {
  public static final String ERROR_CODE_PREFIX = "LanguageTool.NonCoveredByGrazie.";
  private final JLanguageTool lt;
  private final Set<String> coveredLTRules;
  /**
   * Per-rule count of uncovered matches, kept over all `checkText` calls; the synchronized wrapper
   * keeps concurrent `merge` calls from losing updates.
   */
  private final Map<String, Integer> ltWarningCount = Collections.synchronizedMap(new HashMap<>());
  @VisibleForTesting
  public final List<Map<String, Object>> parsedYamls;
  private final LTRuleFilter filter;

  public LTComparisonRunner(
    BatchTreeParser grazie, JLanguageTool lt, Path qaDir, LTRuleFilter ltRuleFilter
  ) {
    super(grazie, Kind.TP);
    this.lt = lt;
    parsedYamls = parsedYamls(language.getIso().toString(), qaDir);
    filter = ltRuleFilter;
    // Covered ids come from two sources: rules named in each parsed YAML entry, and the
    // LanguageTool rules linked to the inherited Grazie `rules`.
    coveredLTRules = StreamEx.of(parsedYamls)
      .flatCollection(p -> TestDataParser.coveredLtRules(List.of(p)))
      .append(StreamEx.of(rules).flatCollection(r -> r.getAssociatedLTRules()))
      .map(LTRuleInfo::id).toSet();
    // With `none` or `covered`, every default rule is switched off first, so only covered rules
    // run; with `all`, default rules stay on and covered rules are added.
    if (filter != LTRuleFilter.all) {
      lt.getAllActiveRules().forEach(r -> lt.disableRule(r.getId()));
    }
    coveredLTRules.forEach(lt::enableRule);
  }

  @Override
  protected boolean includeTracesAndCrazyParses() {
    return true;
  }

  @Override
  protected List<Warning> checkText(TextWithExclusions text, List<DocumentSentence.Parsed> trees) {
    var grazieResults = checkTextEx(text, trees);
    var grazieWarnings = StreamEx.of(grazieResults.all().stream())
      .flatCollection(mr -> mr.matches)
      .map(m -> Warning.create(m, language, text)).distinct().toList();
    // Each Grazie warning's suggestions applied to the whole text, e.g. replacing "a" at 0..1 in
    // "a apple" with "an" gives "an apple"; a LanguageTool suggestion giving the same text counts
    // as covered even if its range differs.
    var allCorrections = StreamEx.of(grazieWarnings)
      .flatMap(w -> w.replacements().stream()
        .map(r -> w.replacementRange().replace(text.getText(), r))).toSet();
    List<RuleMatch> ltResults;
    try {
      // `none` skips LanguageTool entirely, so only Grazie's presented warnings are returned.
      ltResults = filter == LTRuleFilter.none ? List.of() : lt.check(text.getText());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    Predicate<RuleMatch> isUncovered = lt -> {
      var range = range(lt);
      // A match without suggestions is uncovered only if no Grazie warning range overlaps it; a
      // match with suggestions is uncovered only if none of them reproduces a Grazie-corrected
      // text.
      return lt.getSuggestedReplacements().isEmpty()
        ? grazieWarnings.stream().noneMatch(w -> w.replacementRange().overlaps(range))
        : lt.getSuggestedReplacements().stream()
        .noneMatch(r -> allCorrections.contains(range.replace(text.getText(), r)));
    };
    var ltUncovered = ltResults.stream().filter(isUncovered).toList();
    for (var result : ltUncovered) {
      ltWarningCount.merge(result.getRule().getId(), 1, Integer::sum);
    }

    // Coverage is judged against all Grazie results, but only the presented ones are returned,
    // followed by the uncovered LanguageTool warnings.
    return StreamEx.of(grazieResults.presented()).append(ltUncovered.stream().map(LTComparisonRunner::ltWarning))
      .toList();
  }

  private static Warning ltWarning(RuleMatch rm) {
    // The prefixed code lets uncovered LanguageTool warnings be told apart from Grazie's by their
    // rule id.
    return new Warning(range(rm), ERROR_CODE_PREFIX + rm.getRule().getId(), rm.getMessage(),
                       rm.getSuggestedReplacements());
  }

  private static TextRange range(RuleMatch rm) {
    return new TextRange(rm.getFromPos(), rm.getToPos());
  }

  private static List<Map<String, Object>> parsedYamls(String code, Path qaDir) {
    // Walks the `qaDir/<iso code>` tree recursively and concatenates the entries of every ".yaml"
    // file; a missing directory surfaces as a RuntimeException.
    try (var paths = Files.walk(qaDir.resolve(code))) {
      return StreamEx.of(paths)
        .filter(p -> p.getFileName().toString().endsWith(".yaml"))
        .flatCollection(p -> TestDataParser.parseYaml(p.toString())).toList();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public enum LTRuleFilter {
    none, covered, all
  }

  /** @return the rules with the most uncovered warnings, counted over all checked texts together */
  public String coverageStatistics() {
    var msg = "";
    if (filter == LTRuleFilter.none) return msg;
    msg += "Most uncovered warnings in covered rules:\n    " + idsWithMostWarnings(coveredLTRules) + "\n";

    if (filter == LTRuleFilter.covered) return msg;
    msg += "Most warnings in uncovered rules by category (only enabled by default, only single-sentence rules):\n";
    Set<String> allRelevantIds = new HashSet<>();
    // The linked map keeps "All together" first; its value is the same set that the loop fills
    // with every relevant id.
    Map<String, Set<String>> categoryToId = new LinkedHashMap<>(Map.of("All together", allRelevantIds));
    for (var rule : lt.getAllActiveRules()) {
      if (rule instanceof TextLevelRule) continue;
      if (coveredLTRules.contains(rule.getId())) continue;
      categoryToId.computeIfAbsent(rule.getCategory().getName(), __ -> new HashSet<>()).add(rule.getId());
      allRelevantIds.add(rule.getId());
    }

    for (var entry : categoryToId.entrySet()) {
      var ids = idsWithMostWarnings(entry.getValue());
      // Categories with no rule above the threshold are left out.
      if (!ids.isEmpty()) msg += "  " + entry.getKey() + ":  " + ids + "\n";
    }
    return msg;
  }

  private String idsWithMostWarnings(Set<String> ids) {
    // Keeps ids with more than 10 uncovered warnings that the language's exclusions don't list,
    // sorts by count descending and keeps 20; counts {A:15, B:8, C:30} give "C(30), A(15)".
    return StreamEx.of(ids)
      .filter(id -> ltWarningCount.getOrDefault(id, 0) > 10 && !LTComparisonExcludes.map.get(language).contains(id))
      .sortedBy(id -> -ltWarningCount.get(id))
      .map(id -> id + "(" + ltWarningCount.get(id) + ")").limit(20).joining(", ");
  }
}
