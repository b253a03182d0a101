/*
 * Runs QACorpusRunner in FP and TP mode over Ukrainian lines parsed by UkrainianHeadRulesParser
 * and checks the LineReports: which files and lines get reports, the printed warning block, the
 * error codes and the replacement ranges. A German parser checks that TP mode reruns the rules
 * under parameter variants. LTComparisonRunner compares rule warnings with LanguageTool warnings
 * over YAML test data and counts the ones no rule covers. codes reduces a report to its warnings'
 * error codes, which is what most assertions compare.
 */
package ai.grazie.rules.testFramework;

import ai.grazie.rules.LTRuleInfo;
import ai.grazie.rules.de.GermanTreeSupport;
import ai.grazie.rules.testFramework.QACorpusRunner.Kind;
import ai.grazie.rules.testFramework.QACorpusRunner.LineReport;
import ai.grazie.rules.testFramework.QACorpusRunner.Warning;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.uk.UkrainianTreeSupport;

import stubs.parser.GermanParserStandIn;
import stubs.parser.UkrainianHeadRulesParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.languagetool.JLanguageTool;
import org.languagetool.Languages;
import org.languagetool.language.Ukrainian;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The QA corpus runner in FP and TP mode and the LanguageTool comparison, on Ukrainian texts parsed by a handed-in
 * parser; the parameter variation of TP mode on a German text.
 */
class QACorpusRunnerTest {
  private static final TreeSupport support = new UkrainianTreeSupport(new Ukrainian());
  /**
   * Shared by every test; the head-rules parser is wrapped into a BatchTreeParser through
   * toTreesFromCloud.
   */
  private static final BatchTreeParser parser = TreeSupport.toTreesFromCloud(support, new UkrainianHeadRulesParser(support));

  private static List<String> codes(LineReport report) {
    return report.warnings().stream().map(Warning::errorCode).toList();
  }

  @Test
  void fpReportsShowEachWarningOnTheMarkedLineAndTheRangeInTheCleanOne(@TempDir Path dir) throws Exception {
    Files.write(dir.resolve("news.txt"), List.of("Він жив у Львові.", "Я з Іванофранківська.", "Ми були в \u2307Іванофранківську\u2307. Дякую!!!"));
    Files.write(dir.resolve("blog.txt"), List.of("Він жив у Львові."));
    // Each file is read line by line and reported under the prefix, with its extension dropped.
    List<LineReport> reports = new QACorpusRunner(parser, Kind.FP).analyzeDir(dir.toString(), "qa/");

    // Reports come sorted by file name; blog's only line yields a report that prints as empty,
    // while the same line in news yields none.
    assertEquals(List.of("qa/blog", "qa/news", "qa/news"), reports.stream().map(LineReport::fileName).toList());
    assertEquals("", reports.get(0).toString());
    // The range 4..20 is the word's place in the line: "Я з " takes four characters and
    // Іванофранківська sixteen.
    assertEquals("""
      ########## Warning in 'qa/news' ##########
      Я з Іванофранківська.
        range: 4..20 (Іванофранківська)
        message: Ви мали на увазі «Івано-Франківська»?
        error_code: UK.Spelling.MULTI_WORD
        suggestion: 'Івано-Франківська'
      """, reports.get(1).toString());
    LineReport excluded = reports.get(2);
    // markedLine keeps the markers but cleanLine drops them, so the replacement range is cut out
    // of the clean line.
    assertEquals("Ми були в \u2307Іванофранківську\u2307. Дякую!!!", excluded.markedLine());
    assertEquals(List.of("UK.Spelling.MULTI_WORD"), codes(excluded));
    assertEquals("Іванофранківську", excluded.warnings().getFirst().replacementRange().substring(excluded.cleanLine()));
  }

  @Test
  void tpRunsReportStyleRulesTooAndLeaveMissedErrorsWithoutWarnings() {
    // A line with no warning still gets a report, here the first, and the repeated third line adds
    // no report of its own.
    List<LineReport> reports = new QACorpusRunner(parser, Kind.TP).analyzeCorpus("mistakes", List.of("Я бачу кіт.", "Дякую!!!", "Я бачу кіт."));
    assertEquals(2, reports.size());
    assertEquals(List.of(), codes(reports.get(0)));
    assertEquals(List.of("UK.Style.EXPRESSIVE_PUNCTUATION"), codes(reports.get(1)));
  }

  @Test
  void warningsOnlyAnUnknownExclusionCausedAreHiddenUnlessTheStubbedTreeHasThem() {
    List<String> lines = List.of("Він жив у \u2370 Львові.", "Він жив у  Львові.", "Я з Іванофранківська і \u2370 Львова.",
                                 "Він жив у \u2370 Львові і  Києві.");
    // Removing the unknown marker leaves two spaces, so FORMATTING_ISSUES at that spot is hidden
    // in the first, third and fourth lines, while the real double spaces in the second line and
    // before Києві are reported.
    List<LineReport> fp = new QACorpusRunner(parser, Kind.FP).analyzeCorpus("fp", lines);
    assertEquals(List.of(List.of(), List.of("UK.Punctuation.FORMATTING_ISSUES"), List.of("UK.Spelling.MULTI_WORD"), List.of("UK.Punctuation.FORMATTING_ISSUES")),
                 fp.stream().map(QACorpusRunnerTest::codes).toList());
    // The same rule's real match elsewhere in the line is no equivalent of the one at the exclusion.
    LineReport elsewhere = fp.get(3);
    // The warning starts at the double space before Києві and not at the one the marker left.
    assertEquals(elsewhere.cleanLine().indexOf("  Києві"), elsewhere.warnings().getFirst().replacementRange().start());
    // With traces and crazy parses included, a hidden warning shows up with a code that gives the
    // reason it was hidden.
    LineReport tp = new QACorpusRunner(parser, Kind.TP) {
      @Override
      protected boolean includeTracesAndCrazyParses() { return true; }
    }.analyzeCorpus("tp", lines).getFirst();
    assertEquals(List.of("HIDDEN by No equivalent in the stubbed tree: Punctuation.FORMATTING_ISSUES"), codes(tp));
  }

  @Test
  void tpRunsVaryTheParametersTheRulesRead() {
    GermanTreeSupport german = new GermanTreeSupport(Languages.getLanguageForShortCode("de-DE"));
    BatchTreeParser germanParser = TreeSupport.toTreesFromCloud(german, new GermanParserStandIn(german));
    LineReport report = new QACorpusRunner(germanParser, Kind.TP).analyzeCorpus("de", List.of("Er heißt Hans.")).getFirst();
    // The only warning is made under the CH variant of a parameter the rule reads, and under it
    // "heißt" is rewritten "heisst".
    assertEquals(List.of("DE.Spelling.DIGRAPH_NORMALIZATION, variant=CH"), codes(report));
    assertEquals(List.of("heisst"), report.warnings().getFirst().replacements());
  }

  @Test
  void languageToolWarningsNotCoveredByTheRulesAreReportedAndCounted(@TempDir Path qa) throws Exception {
    Files.createDirectories(qa.resolve("uk"));
    Files.writeString(qa.resolve("uk/spelling.yaml"), "- text: Я з Іванофранківська.\n  ltRules: [UK_SIMPLE_REPLACE]\n");
    Files.writeString(qa.resolve("uk/euphony.yaml"), "- text: Він жив у Львові.\n- text: Він жив в Львові.\n  ltRules: [EUPHONY_PREP_V_U]\n");
    // covered limits the comparison to the LanguageTool rules listed under ltRules, one in each
    // YAML file.
    var runner = new LTComparisonRunner(parser, new JLanguageTool(new Ukrainian()), qa, LTComparisonRunner.LTRuleFilter.covered);
    assertEquals(Set.of("UK_SIMPLE_REPLACE", "EUPHONY_PREP_V_U"),
                 TestDataParser.coveredLtRules(runner.parsedYamls).stream().map(LTRuleInfo::id).collect(Collectors.toSet()));

    // Eleven lines that differ only in the number, so the same uncovered UK_SIMPLE_REPLACE warning
    // is counted eleven times.
    List<LineReport> reports = runner.analyzeCorpus("corpus", IntStream.rangeClosed(1, 11).mapToObj(i -> "Він жив в Львові, я з Іванофранківська " + i + ".").toList());
    // EUPHONY_PREP_V_U is matched by the rules' own EUPHONY warning and so is not listed again;
    // UK_SIMPLE_REPLACE stays uncovered next to MULTI_WORD.
    assertEquals(Set.of("UK.Style.EUPHONY", "UK.Spelling.MULTI_WORD", "LanguageTool.NonCoveredByGrazie.UK_SIMPLE_REPLACE"), Set.copyOf(codes(reports.getFirst())));
    assertEquals("Most uncovered warnings in covered rules:\n    UK_SIMPLE_REPLACE(11)\n", runner.coverageStatistics());
  }
}
