package examples;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.en.EnglishTreeSupport;
import ai.grazie.rules.testFramework.QACorpusRunner;
import ai.grazie.rules.testFramework.corpus.Baseline;
import ai.grazie.rules.testFramework.corpus.DiffFile;
import ai.grazie.rules.testFramework.corpus.DumpDialog;
import ai.grazie.rules.testFramework.corpus.DumpFile;
import ai.grazie.rules.testFramework.corpus.DumpingParameters;
import ai.grazie.rules.testFramework.corpus.GitBaseline;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.TreeSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import one.util.streamex.StreamEx;

import org.languagetool.Languages;
import org.languagetool.language.English;

/**
 * Opens the corpus dump dialog (under Xvfb, see the README) on a dump folder holding two earlier English dumps,
 * then does what a user does: types "en", picks "Compare with the latest dumps" and presses Dump. A dump is the FP
 * report of the QA corpus runner on a small corpus; the latest earlier one was made before the corpus got its last
 * line. The dialog's dump writes a fresh dump, and the diff against the latest earlier one is printed.
 */
public class CorpusDumpDialogExample {
  static final List<String> CORPUS = List.of(
    "The weather is fine today.",
    "The results was surprising.",
    "Click \u2370 to open the the settings.");

  /** The dump of a corpus: the FP reports of the QA corpus runner on its lines. */
  static String dump(List<String> corpus) {
    BatchTreeParser parser = TreeSupport.toTreesLocal(new EnglishTreeSupport((English) Languages.getLanguageForShortCode("en-US")));
    return StreamEx.of(new QACorpusRunner(parser, QACorpusRunner.Kind.FP).analyzeCorpus("sentences", corpus)).joining();
  }

  private static class Parameters extends DumpingParameters {
    final Path dumpRoot;

    Parameters(Path dumpRoot) {
      this.dumpRoot = dumpRoot;
    }

    @Override public Path getDumpRoot() { return dumpRoot; }
    @Override public Path getCorpusRepositoryRoot() { return dumpRoot; }
    @Override public String[] commandLineForDumpsBefore() { return new String[0]; }
  }

  private static class ExampleDialog extends DumpDialog {
    final Path dumpRoot;
    final CompletableFuture<List<DiffFile>> diffs;

    ExampleDialog(GitBaseline git, Map<Language, List<DumpFile>> existing, Path dumpRoot, CompletableFuture<List<DiffFile>> diffs) {
      super(git, existing);
      this.dumpRoot = dumpRoot;
      this.diffs = diffs;
    }

    void dumpEnglishAgainstTheLatest() {
      restoreSavedState();
      showDialog();
      codeField.setText("en");
      compareWithLatestDumpRadio.setSelected(true);
      for (JRadioButton radio : radios) {
        System.out.println((radio.isSelected() ? "(*) " : "( ) ") + radio.getText().replaceAll("<[^>]+>|&nbsp;", " ").replaceAll(" +", " ").strip());
      }
      buttonOK.doClick();
    }

    @Override
    protected void okPressed() {
      Parameters parameters = new Parameters(dumpRoot);
      fillParameters(parameters);
      try {
        diffs.complete(Baseline.invoke(parameters.baseline, parameters, existingDumps, dumpRoot,
                                       (language, p) -> DumpFile.createFresh(language, "", dump(CORPUS), dumpRoot)));
      } catch (Exception e) {
        diffs.completeExceptionally(e);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    Path dumpRoot = Files.createTempDirectory("dumps");
    Files.setLastModifiedTime(DumpFile.createFresh(Language.ENGLISH, "_monday", "", dumpRoot).path(), FileTime.fromMillis(0));
    DumpFile.createFresh(Language.ENGLISH, "", dump(CORPUS.subList(0, 2)), dumpRoot);
    GitBaseline git;
    try {
      git = GitBaseline.gitBaseline();
    } catch (RuntimeException e) {
      // A clean branch other than main is compared against origin/main, which a clone without it lacks.
      git = new GitBaseline() {
        @Override public String getBaselineCommit() { return "HEAD"; }
      };
    }
    var existing = StreamEx.of(DumpingParameters.SUPPORTED_LANGUAGES).toMap(l -> DumpFile.findDumps(l, dumpRoot));
    CompletableFuture<List<DiffFile>> diffs = new CompletableFuture<>();
    GitBaseline baseline = git;
    SwingUtilities.invokeAndWait(() -> new ExampleDialog(baseline, existing, dumpRoot, diffs).dumpEnglishAgainstTheLatest());
    for (DiffFile diff : diffs.get()) {
      System.out.println(Files.readString(diff.path()));
    }
    System.exit(0);
  }
}
