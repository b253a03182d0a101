/*
 * Builds zip archives into per-build folders, serves that folder from a local CI artifact server,
 * and checks the CI client and CacheDownloader against it. The client lists builds newest first
 * and gets null for a token the server was not started with. The cache is read through an
 * anonymous subclass that turns the downloaded tab-separated entry into a map. The test expects
 * the cache to miss at first and later to answer from the newest build whose archive holds the
 * entry.
 */
package ai.grazie.rules.testFramework;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ci.CiArtifactServerStandIn;

import static org.junit.jupiter.api.Assertions.*;

/** The CI artifact cache against the CI server stand-in, which serves the builds of a folder. */
class CiArtifactsTest {
  /**
   * Creates the build folder before writing, so paths like Corpus/7 exist, and closes the zip
   * before anything reads it.
   */
  private static void zip(Path zip, String entry, String content) throws IOException {
    Files.createDirectories(zip.getParent());
    try (var out = new ZipOutputStream(Files.newOutputStream(zip))) {
      out.putNextEntry(new ZipEntry(entry));
      out.write(content.getBytes());
    }
  }

  @Test
  void theCacheOfTheNewestBuildHoldingItIsDownloadedAfterEnoughMisses(@TempDir Path dir) throws Exception {
    zip(dir.resolve("Corpus/7/caches.zip"), "trees.tsv", "The cat sat.\tcached tree\n");
    zip(dir.resolve("Corpus/9/caches.zip"), "other.tsv", "");
    try (var server = CiArtifactServerStandIn.start(dir, "token")) {
      // The client is built after the property points at the local server's address.
      System.setProperty("ci.server.url", server.url());
      var ci = new TeamCityArtifacts("token");
      // Build 9 is listed before 7 although only 7 holds trees.tsv, so the listing goes by build
      // and not by archive content.
      assertEquals(List.of("9", "7"), ci.findBuilds("buildType:(id:Corpus),count:5", "build(id)").stream().map(TeamCityArtifacts.BuildRef::id).toList());
      assertNull(new TeamCityArtifacts("expired").downloadArtifactToTempFile("7", "caches.zip"));

      var cache = new CacheDownloader(ci, "caches.zip", List.of("Corpus"), "trees.tsv") {
        @Override
        protected Map<String, String> openDownloadedStore(Path file) {
          try {
            return Files.readAllLines(file).stream().map(l -> l.split("\t")).collect(Collectors.toMap(a -> a[0], a -> a[1]));
          } catch (IOException e) {
            throw new UncheckedIOException(e);
          }
        }
      };
      // All 101 lookups miss: get answers null instead of waiting for the download.
      for (int i = 0; i <= 100; i++) assertNull(cache.get("The cat sat."));
      String tree = null;
      // The entry appears only some time later, so the loop polls every 20 ms for up to 10
      // seconds.
      for (long end = System.currentTimeMillis() + 10_000; tree == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
        tree = cache.get("The cat sat.");
      }
      assertEquals("cached tree", tree);
    }
  }
}
