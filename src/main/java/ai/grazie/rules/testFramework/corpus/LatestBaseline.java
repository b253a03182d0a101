/*
 * Uses existing dump files as the baseline by keeping, for each language, the most recently
 * modified affected dump. It preserves those paths and renders them by file name and time.
 */
package ai.grazie.rules.testFramework.corpus;

import ai.grazie.nlp.langs.Language;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public record LatestBaseline(Map<Language, DumpFile> latestDumps) implements Baseline {

  @Override
  public Set<Path> pathsToPreserve(DumpingParameters parameters) {
    return StreamEx.of(latestDumps.values())
      .map(DumpFile::path)
      .toSet();
  }

  public static @Nullable LatestBaseline create(List<DumpFile> affectedDumps, List<Language> affectedLangs) {
    // The groups come from existing dumps and are never empty, so orElseThrow does not fire.
    Map<Language, DumpFile> latestDumps = EntryStream.of(StreamEx.of(affectedDumps).groupingBy(DumpFile::language))
      .mapValues(list -> list.stream().max(Comparator.comparing(d -> d.lastModified())).orElseThrow())
      .toCustomMap(LinkedHashMap::new);
    // This compares only counts, so null means fewer languages have dumps than there are affected
    // languages.
    if (latestDumps.size() < affectedLangs.size()) return null;
    return new LatestBaseline(latestDumps);
  }

  public String renderDumps() {
    return StreamEx.of(latestDumps.values())
      .map(d -> d.fileName() + " (" + d.prettyTime() + ")")
      .joining(", ");
  }
}
