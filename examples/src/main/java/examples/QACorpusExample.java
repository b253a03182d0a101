package examples;

import ai.grazie.rules.testFramework.LTComparisonRunner;
import ai.grazie.rules.testFramework.QACorpusRunner;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.uk.UkrainianTreeSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.languagetool.JLanguageTool;
import org.languagetool.language.Ukrainian;

/**
 * Runs the QA corpus runner on a small corpus of Ukrainian sentences, parsed by the head-rules parser a caller
 * hands in: in FP mode on correct texts (every warning is a false positive) and in TP mode on texts with errors (a
 * line without warnings is a missed error); then compares LanguageTool's warnings of the two rules a QA directory
 * names with the rules' own. Prints the reports; ⍰ and ⌇ mark where something other than text was taken out.
 */
public class QACorpusExample {
  static final List<String> CORRECT = List.of(
    "Він жив у Львові.",
    "Можливі також головний біль та лихоманка.",
    "Ми були в \u2307Івано-Франківську\u2307. Дякую!",
    "Натисніть \u2370, щоб відкрити налаштування.");
  static final List<String> MISTAKES = List.of(
    "Він жив в Львові.",
    "Можливі також головна біль та лихоманка.",
    "Процедура закупівлі була завершена лише у травні місяці. Дякую!!!",
    "Я бачу кіт.");

  public static void main(String[] args) throws Exception {
    TreeSupport support = new UkrainianTreeSupport(new Ukrainian());
    BatchTreeParser parser = TreeSupport.toTreesFromCloud(support, new UkrainianHeadRulesParser(support));
    Path root = Files.createTempDirectory("qa-corpus");
    Files.write(Files.createDirectories(root.resolve("correct")).resolve("sentences.txt"), CORRECT);

    System.out.println("== FP: warnings on correct texts");
    print(new QACorpusRunner(parser, QACorpusRunner.Kind.FP).analyzeDir(root.resolve("correct").toString()));
    System.out.println("== TP: warnings on texts with errors");
    print(new QACorpusRunner(parser, QACorpusRunner.Kind.TP).analyzeCorpus("mistakes", MISTAKES));

    Path qa = Files.createDirectories(root.resolve("qa/uk"));
    Files.writeString(qa.resolve("spelling.yaml"), "- text: Я з Іванофранківська.\n  ltRules: [UK_SIMPLE_REPLACE]\n");
    Files.writeString(qa.resolve("euphony.yaml"), "- text: Він жив в Львові.\n  ltRules: [EUPHONY_PREP_V_U]\n");
    System.out.println("== LanguageTool comparison (UK_SIMPLE_REPLACE, EUPHONY_PREP_V_U)");
    LTComparisonRunner lt = new LTComparisonRunner(parser, new JLanguageTool(new Ukrainian()), root.resolve("qa"),
                                                   LTComparisonRunner.LTRuleFilter.covered);
    print(lt.analyzeCorpus("mistakes", List.of("Він жив в Львові.", "Я з Іванофранківська.")));
    System.out.print(lt.coverageStatistics());
  }

  private static void print(List<QACorpusRunner.LineReport> reports) {
    for (QACorpusRunner.LineReport report : reports) {
      System.out.print(report.warnings().isEmpty() ? "(no warnings) " + report.markedLine() + "\n" : report.toString());
    }
  }
}
