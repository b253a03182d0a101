/*
 * Drives Baseline.invoke with a DumpingParameters subclass whose dump and corpus roots are
 * temporary folders and whose before-command is a shell line. run collects the existing English
 * dumps, lets invoke write the fresh dump with the given suffix and text, and returns the diff
 * files it produced. With no baseline the new dump is diffed against the earlier one. A
 * LatestBaseline turns the latest dump into the before dump. A GitBaseline runs the before-command
 * once and reuses its dump on the next call. The tests run git, sh and diff as processes.
 */
package ai.grazie.rules.testFramework.corpus;

import ai.grazie.nlp.langs.Language;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ai.grazie.nlp.langs.Language.ENGLISH;
import static org.junit.jupiter.api.Assertions.*;

/** The dump/diff workflow: dumps diffed against earlier ones, the latest dump and a Git baseline (git and diff run). */
class CorpusDumpTest {
  private static class Params extends DumpingParameters {
    final Path dumpRoot, corpusRoot;
    String[] dumpsBefore = {};

    Params(Path dumpRoot, Path corpusRoot, String... args) {
      this.dumpRoot = dumpRoot;
      this.corpusRoot = corpusRoot;
      // Fills the languages and flags such as createDiffs from the arguments, which the tests read
      // back.
      parseCommonArgs(args);
    }

    @Override public Path getDumpRoot() { return dumpRoot; }
    @Override public Path getCorpusRepositoryRoot() { return corpusRoot; }
    @Override public String[] commandLineForDumpsBefore() { return dumpsBefore; }
  }

  private static List<DiffFile> run(Baseline baseline, Params p, String suffix, String dump) throws Exception {
    Map<Language, List<DumpFile>> existing = Map.of(ENGLISH, DumpFile.findDumps(ENGLISH, p.dumpRoot));
    // The factory ignores its params and writes straight under the dump root, so each call adds
    // one dump file.
    return Baseline.invoke(baseline, p, existing, p.dumpRoot, (lang, params) -> DumpFile.createFresh(lang, suffix, dump, p.dumpRoot));
  }

  @Test
  void dumpsAreDiffedAgainstEarlierDumpsAndTheLatestOne(@TempDir Path dir) throws Exception {
    Params p = new Params(dir, dir, "en");
    assertEquals(List.of(ENGLISH), p.getLanguages());
    // Setting the old dump's modification time to 0 makes it the oldest, and the fresh dump is
    // diffed against it, giving diff_en_from_old.patch.
    Files.setLastModifiedTime(DumpFile.createFresh(ENGLISH, "_old", "a\nb\n", dir).path(), FileTime.fromMillis(0));

    List<DiffFile> diffs = run(null, p, "", "a\nc\n");
    assertEquals(List.of("diff_en_from_old.patch"), diffs.stream().map(d -> d.path().getFileName().toString()).toList());
    assertTrue(Files.readString(diffs.getFirst().path()).contains("-b\n+c\n"));

    LatestBaseline latest = LatestBaseline.create(DumpFile.findDumps(ENGLISH, dir), List.of(ENGLISH));
    // The dump with no suffix, written by the first run, is picked as latest.
    assertEquals("dump_en.txt", latest.latestDumps().get(ENGLISH).fileName());
    diffs = run(latest, p, "", "a\nd\n");
    assertTrue(Files.readString(diffs.getFirst().path()).contains("-c\n+d\n"));
    // After the second run the previous dump_en.txt has become dump_en_before.txt and the fresh
    // one is dump_en.txt; the old dump and its patch are gone.
    try (var files = Files.list(dir)) {
      assertEquals(List.of("diff_en_before_after.patch", "dump_en.txt", "dump_en_before.txt"),
                   files.map(f -> f.getFileName().toString()).sorted().toList());
    }
  }

  @Test
  void gitBaselineDumpsOnceAndThenReusesItsCachedDump(@TempDir Path dir) throws Exception {
    Path corpus = Files.createDirectories(dir.resolve("corpus")), dumps = Files.createDirectories(dir.resolve("dumps"));
    Files.writeString(corpus.resolve("texts.txt"), "A text.\n");
    // The corpus gets a commit so that its repository has a hash for the cache header.
    for (String cmd : List.of("init -q", "add texts.txt", "-c user.name=t -c user.email=t@t commit -qm texts")) {
      assertTrue(GitBaseline.runCmd(("git -C " + corpus + " " + cmd).split(" ")));
    }
    Params p = new Params(dumps, corpus, "en", "--no-diffs");
    assertFalse(p.createDiffs);
    // Each run appends to the runs file and writes old as dump_en.txt, so the runs file counts how
    // often the command ran.
    p.dumpsBefore = new String[]{"sh", "-c", "echo run >> " + dir.resolve("runs") + "; echo old > " + dumps.resolve("dump_en.txt")};
    GitBaseline baseline = new GitBaseline() {
      @Override public String getBaselineCommit() { return "c0ffee"; }
    };

    // Both calls diff old against new, but the single entry in runs shows that only the first call
    // ran the command.
    for (int i = 0; i < 2; i++) {
      List<DiffFile> diffs = run(baseline, p, "_after", "new\n");
      assertTrue(Files.readString(diffs.getFirst().path()).contains("-old\n+new\n"));
    }
    assertEquals(List.of("run"), Files.readAllLines(dir.resolve("runs")));
    String header = Files.readAllLines(dumps.resolve("dump_en_before.txt")).getFirst();
    // The header keys the cached dump on the baseline commit, the 40-hex corpus commit and the
    // arguments.
    assertTrue(header.matches("# CACHE: mainRepo=c0ffee corpusRepo=[0-9a-f]{40} params=--no-diffs en"), header);
  }
}
