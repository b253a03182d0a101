package examples;

import ai.grazie.rules.en.EnglishTreeSupport;
import ai.grazie.rules.testFramework.LTComparisonRunner;
import ai.grazie.rules.testFramework.QACorpusRunner;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.TreeSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.languagetool.JLanguageTool;
import org.languagetool.Languages;
import org.languagetool.language.English;

/**
 * Runs the QA corpus runner on a small corpus of English sentences with the local English parser: in FP mode on
 * correct texts (every warning is a false positive) and in TP mode on texts with errors (a line without warnings is
 * a missed error); then compares LanguageTool's warnings of the two rules a QA directory names with the rules' own.
 * Prints the reports; ⍰ and ⌇ mark where something other than text was taken out. A warning that only the taking-out
 * at ⍰ caused is hidden; the LanguageTool comparison lists it.
 */
public class QACorpusExample {
  static final List<String> CORRECT = List.of(
    "The weather is fine today.",
    "She ate an apple and a pear.",
    "Click \u2370 to open the settings. Then choose a \u2307dark\u2307 theme.",
    "The results were surprising.");
  static final List<String> MISTAKES = List.of(
    "This feature take months to develop.",
    "She ate a apple yesterday.",
    "The results was surprising.",
    "I saw the the cat.");

  public static void main(String[] args) throws Exception {
    BatchTreeParser parser = TreeSupport.toTreesLocal(new EnglishTreeSupport((English) Languages.getLanguageForShortCode("en-US")));
    Path root = Files.createTempDirectory("qa-corpus");
    Files.write(Files.createDirectories(root.resolve("correct")).resolve("sentences.txt"), CORRECT);

    System.out.println("== FP: warnings on correct texts");
    print(new QACorpusRunner(parser, QACorpusRunner.Kind.FP).analyzeDir(root.resolve("correct").toString()));
    System.out.println("== TP: warnings on texts with errors");
    print(new QACorpusRunner(parser, QACorpusRunner.Kind.TP).analyzeCorpus("mistakes", MISTAKES));

    Path qa = Files.createDirectories(root.resolve("qa/en"));
    Files.writeString(qa.resolve("articles.yaml"), "- text: She ate a apple.\n  ltRules: [EN_A_VS_AN]\n");
    Files.writeString(qa.resolve("repetitions.yaml"), "- text: I saw the the cat.\n  ltRules: [ENGLISH_WORD_REPEAT_RULE]\n");
    System.out.println("== LanguageTool comparison (EN_A_VS_AN, ENGLISH_WORD_REPEAT_RULE)");
    LTComparisonRunner lt = new LTComparisonRunner(parser, new JLanguageTool(Languages.getLanguageForShortCode("en-US")),
                                                   root.resolve("qa"), LTComparisonRunner.LTRuleFilter.covered);
    print(lt.analyzeCorpus("mistakes", List.of("She ate a apple yesterday.", "He is an university student.", "I saw the the cat.", "Open the \u2370 menu and pick a item.")));
    System.out.print(lt.coverageStatistics());
  }

  private static void print(List<QACorpusRunner.LineReport> reports) {
    for (QACorpusRunner.LineReport report : reports) {
      System.out.print(report.warnings().isEmpty() ? "(no warnings) " + report.markedLine() + "\n" : report.toString());
    }
  }
}
