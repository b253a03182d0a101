/*
 * Answers string lookups from a cache store that is fetched lazily from an artifact of a recent
 * successful TeamCity build. get uses the opened store if there is one, otherwise tries
 * openIfReady, and counts misses; on the 101st miss it calls prepare. prepare searches the
 * configured build types on the shared I/O executor and starts a download whose future is
 * published in archive. Once that future completes, openIfReady unzips the wanted file into a temp
 * file under this object's lock and hands it to the subclass through openDownloadedStore. The
 * result is kept in store.
 */
package ai.grazie.rules.testFramework;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public abstract class CacheDownloader {
  /**
   * Because get compares incrementAndGet() with this value plus one, prepare fires exactly once,
   * on the 101st miss: misses 1 to 100 do nothing.
   */
  private static final int REMOTE_DOWNLOAD_MISS_THRESHOLD = 100;
  private static final int RECENT_BUILD_COUNT = 20;
  /**
   * Static and keyed by build id plus archive name, so every downloader instance that picks the
   * same archive of the same build shares one download future.
   */
  private static final Map<String, CompletableFuture<@Nullable Path>> downloadedArchives = new ConcurrentHashMap<>();
  /**
   * When this environment variable is set, get returns null before doing anything, so nothing is
   * searched, downloaded or opened.
   */
  private static final boolean isCIRun = System.getenv("TEAMCITY_VERSION") != null;

  private final @Nullable TeamCityArtifacts teamCity;
  private final String archiveName;
  private final List<String> buildTypeIds;
  private final String fileName;
  private final AtomicInteger misses = new AtomicInteger();

  /**
   * Written by an I/O executor thread and read by callers of get; volatile makes the published
   * future visible to them.
   */
  private volatile @Nullable CompletableFuture<@Nullable Path> archive;
  private volatile @Nullable Map<String, String> store;

  protected CacheDownloader(
    @Nullable TeamCityArtifacts teamCity,
    String archiveName,
    List<String> buildTypeIds,
    String fileName
  ) {
    this.teamCity = teamCity;
    this.archiveName = archiveName;
    this.buildTypeIds = buildTypeIds;
    this.fileName = fileName;
  }

  /**
   * Called under this object's lock. If it throws, store stays null and a later get retries the
   * unzip and the open.
   */
  protected abstract Map<String, String> openDownloadedStore(Path file);

  /**
   * Receives the branch name with any leading "refs/heads/" removed. The default accepts every
   * branch.
   */
  protected boolean isCompatibleBranch(String branchName) {
    return true;
  }

  /**
   * Returns null until the store is open, and also for keys the store lacks, so callers can't tell
   * a cache miss from a cache that isn't ready.
   */
  public @Nullable String get(String key) {
    if (isCIRun) return null;

    Map<String, String> downloadedCache = store;
    if (downloadedCache == null) {
      downloadedCache = openIfReady();
    }
    if (downloadedCache != null) {
      return downloadedCache.get(key);
    }

    if (misses.incrementAndGet() == REMOTE_DOWNLOAD_MISS_THRESHOLD + 1) {
      prepare();
    }
    return null;
  }

  private void prepare() {
    TeamCityArtifacts client = teamCity;
    // prepare is reached only once per instance through the miss counter, so these checks mostly
    // stop a search when nothing would come of it.
    if (store != null || archive != null || client == null) return;

    TeamCityArtifacts.ioExecutor.submit(() -> {
      try {
        System.out.println("Trying to find TeamCity cache " + fileName + " from recent builds...");
        TeamCityArtifacts.BuildRef build = findRecentBuildWithCacheFile(client);
        if (build == null) {
          System.out.println("No recent TeamCity cache artifact " + archiveName + " with " + fileName);
          return;
        }
        // computeIfAbsent makes instances that found the same build reuse the download already in
        // flight instead of starting a second one.
        archive = downloadedArchives.computeIfAbsent(build.id() + "/" + archiveName, key -> {
          System.out.println("Found " + fileName + " cache, downloading from " + build.webUrl() + "...");
          return downloadArchive(client, build);
        });
      }
      catch (Exception e) {
        System.out.println("Failed to find TeamCity cache artifact for " + fileName + ": " + e.getMessage());
      }
    });
  }

  private CompletableFuture<@Nullable Path> downloadArchive(TeamCityArtifacts client, TeamCityArtifacts.BuildRef build) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        Path file = client.downloadArtifactToTempFile(build.id(), archiveName);
        if (file != null) {
          System.out.println("Downloaded " + archiveName + " from " + build.webUrl());
        }
        return file;
      }
      catch (Exception e) {
        System.out.println("Failed to download " + archiveName + " from " + build.webUrl() + ": " + e.getMessage());
        return null;
      }
    }, TeamCityArtifacts.ioExecutor);
  }

  /**
   * Build types are tried in list order, with up to 20 recent successful builds each, and the
   * first compatible build whose archive holds the file wins.
   */
  private @Nullable TeamCityArtifacts.BuildRef findRecentBuildWithCacheFile(TeamCityArtifacts client) throws Exception {
    for (String buildTypeId : buildTypeIds) {
      String locator = "buildType:(id:" + buildTypeId + ")," +
        "status:SUCCESS,state:finished,branch:default:any,defaultFilter:false,count:" + RECENT_BUILD_COUNT;
      for (TeamCityArtifacts.BuildRef build : client.findBuilds(locator, "build(id,webUrl,branchName)")) {
        if (!isCompatibleBranch(build.branchName().replaceFirst("^refs/heads/", ""))) continue;
        if (client.artifactExists(build.id(), archiveName + "!/" + fileName)) return build;
      }
    }
    return null;
  }

  private @Nullable Map<String, String> openIfReady() {
    CompletableFuture<@Nullable Path> archiveFuture = archive;
    // A pending or failed future means the store isn't ready; get then counts a miss and returns
    // null.
    if (archiveFuture == null || !archiveFuture.isDone() || archiveFuture.isCompletedExceptionally()) {
      return null;
    }
    synchronized (this) {
      Map<String, String> downloadedCache = store;
      // Checked again inside the lock, so two threads that both saw store as null open the file
      // only once.
      if (downloadedCache != null) return downloadedCache;

      Path archiveFile = archiveFuture.join();
      // A null path means the download produced no file. The future stays done, so later calls
      // keep returning null without downloading again.
      if (archiveFile == null) return null;

      try {
        Path file = Files.createTempFile("teamcity-cache-", fileName);
        if (!TeamCityArtifacts.unzip(archiveFile, fileName, file)) {
          Files.deleteIfExists(file);
          return null;
        }
        file.toFile().deleteOnExit();
        return store = openDownloadedStore(file);
      }
      catch (Exception e) {
        System.out.println("Failed to open the downloaded TeamCity cache " + fileName + ": " + e.getMessage());
        return null;
      }
    }
  }
}
