package ai.grazie.rules.testFramework.corpus;

import ai.grazie.nlp.langs.Language;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A baseline chooses what fresh dumps are compared against. A null baseline means "just dump".
 */
public sealed interface Baseline permits GitBaseline, LatestBaseline {
  default Set<Path> pathsToPreserve(DumpingParameters parameters) {
    return Set.of();
  }

  /**
   * With a baseline, every existing dump outside pathsToPreserve and every diff_ file for the
   * chosen languages are deleted before dumping. existingDumps must hold an entry for each
   * language in parameters.languages.
   */
  static List<DiffFile> invoke(Baseline baseline, DumpingParameters parameters, Map<Language, List<DumpFile>> existingDumps,
                               Path dumpRoot, Dumper dumper) throws Exception {
    GitBaseline.BaselinePreparation baselinePreparation = null;
    if (baseline != null) {
      // delete all dumps which are not needed anymore
      Set<Path> toPreserve = baseline.pathsToPreserve(parameters);
      for (Language language : parameters.languages) {
        existingDumps.get(language).stream().filter(d -> !toPreserve.contains(d.path())).forEach(DumpFile::delete);
        deleteDiffs(language, dumpRoot);
      }

      if (baseline instanceof LatestBaseline lb) {
        // rename latest dumps into '_before'
        lb.latestDumps().values().forEach(dump -> dump.rename("_before"));
      }
      if (baseline instanceof GitBaseline gb) {
        // dump old code if needed, asynchronously
        baselinePreparation = gb.prepareDumpsBefore(parameters);
      }
    }

    // produce the dumps for each language we need to compute them for
    long start = System.currentTimeMillis();
    List<DumpFile> dumps = new ArrayList<>();
    for (Language lang : parameters.languages) {
      dumps.add(dumper.dump(lang, parameters));
    }
    long elapsed = System.currentTimeMillis() - start;

    List<DiffFile> diffs = new ArrayList<>();
    if (baseline != null) {
      if (baselinePreparation != null) {
        // wait until the "before" dumps are ready
        baselinePreparation.await();
      }
      // by now, the "before" dump of each language must have been recreated, so that we can create the after-before diffs
      for (DumpFile dumpAfter : dumps) {
        Language language = dumpAfter.language();
        // This reads dump_LL_before.txt, so the rename or Git preparation above must have created
        // it. Otherwise reading its timestamp throws.
        diffs.add(new DumpFile(language, DumpFile.freshDumpPath(language, "_before", dumpRoot))
                            .createDiff(dumpAfter, "before_after", dumpRoot, parameters::filterDumpForDiff));
        // touch the dump so it's clear it was used in the analysis and valid
        dumpAfter.touch();
      }
    }
    else {
      // just now dumped, compare with any already existing dumps for the same language
      if (parameters.createDiffs) {
        for (DumpFile dump : dumps) {
          diffs.addAll(dump.createDiffs(existingDumps.get(dump.language()), dumpRoot, parameters::filterDumpForDiff));
        }
      }

      // Timing is printed only when there is no baseline.
      System.out.println("Total analysis time: " + elapsed + " ms");
    }
    return diffs;
  } 

  private static void deleteDiffs(Language language, Path dumpRoot) throws IOException {
    try (Stream<Path> files = Files.list(dumpRoot)) {
      // This is a prefix match, so any file starting with "diff_" plus the ISO code is removed.
      for (Path diff : files.filter(p -> p.getFileName().toString().startsWith("diff_" + language.getIso())).toList()) {
        Files.delete(diff);
      }
    }
  }

  @FunctionalInterface
  interface Dumper {
    DumpFile dump(Language language, DumpingParameters parameters) throws IOException;
  }
}
