/*
 * Produces the "before" dumps for a baseline git state and caches them, marking each cached dump
 * with a first line built from the baseline commit, the corpus repository commit and the baseline
 * arguments. prepareDumpsBefore looks up the cache in the background and returns a task. When that
 * task is awaited and the cache missed, it switches the workspace to the baseline, runs the
 * dumps-before command, renames and caches each produced dump, and then restores the workspace.
 * gitBaseline picks the baseline. On a non-main branch with no staged or unstaged changes, it
 * checks out the merge base with origin/main. Otherwise it stashes the local changes and uses
 * HEAD. Git and the dump command run as external processes.
 */
package ai.grazie.rules.testFramework.corpus;

import ai.grazie.nlp.langs.Language;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import one.util.streamex.StreamEx;

public abstract non-sealed class GitBaseline implements Baseline {

  public String describe() {
    return "";
  }

  public void workspaceToBaseline() throws Exception {}

  public void restoreWorkspace() throws Exception {}

  public abstract String getBaselineCommit();

  @Override
  public Set<Path> pathsToPreserve(DumpingParameters parameters) {
    try {
      var cacheKey = computeCacheKey(parameters);
      if (cacheKey == null) return Set.of();
      return StreamEx.of(parameters.getLanguages())
        .map(lang -> DumpFile.freshDumpPath(lang, "_before", parameters.getDumpRoot()))
        .filter(p -> isValidCache(p, cacheKey.line()))
        .toSet();
    }
    catch (Exception e) {
      return Set.of();
    }
  }

  @FunctionalInterface
  public interface BaselinePreparation {
    void await() throws Exception;
  }

  // line is the whole header written as the first line of each cached dump, and the two commits
  // are kept separately for subclasses such as remote downloaders.
  public record CacheKey(String line, String mainCommit, String corpusCommit) {}

  /// Begins preparing baseline dumps and returns a task completing it.
  /// Default behavior reuses cached dumps or generates them by running the dumps-before command
  /// on a workspace with baseline sources.
  public BaselinePreparation prepareDumpsBefore(DumpingParameters parameters) {
    // The cache lookup runs asynchronously so it can overlap the caller's work. Any throwable is
    // logged and counted as a miss, so awaiting falls back to local generation.
    var cacheTask = CompletableFuture.supplyAsync(() -> {
      try {
        return restoreDumpsBefore(parameters);
      }
      catch (Throwable e) {
        System.out.println("Failed to prepare baseline dumps from cache: " + e.getMessage());
        return false;
      }
    });
    // Awaiting blocks on the lookup, and only a miss leads to generation, which changes the
    // checked-out workspace.
    return () -> {
      if (cacheTask.get()) return;
      generateDumpsBeforeLocally(parameters);
    };
  }

  protected void generateDumpsBeforeLocally(DumpingParameters parameters) throws Exception {
    // The key is computed before the workspace is switched, so it reflects the commits as they
    // were before the switch. A null key means dumps are still generated but are not cached.
    CacheKey cacheKey = computeCacheKey(parameters);
    workspaceToBaseline();
    try {
      if (runCmd(parameters.commandLineForDumpsBefore())) {
        for (var language : parameters.getLanguages()) {
          // The command writes each dump at the unsuffixed path. The dump is renamed to "_before",
          // then re-read and rewritten with the cache line on top.
          var dumpFile = new DumpFile(language, DumpFile.freshDumpPath(language, "", parameters.getDumpRoot()));
          dumpFile.rename("_before");

          if (cacheKey != null) {
            var beforePath = DumpFile.freshDumpPath(language, "_before", parameters.getDumpRoot());
            storeCachedDump(parameters, cacheKey, language, beforePath);
          }
        }
      }
      else {
        throw new RuntimeException("Command for baseline dumps failed");
      }
    }
    finally {
      // Runs even when the command fails or caching throws, so the workspace is always put back.
      restoreWorkspace();
    }
  }

  /// Implementations may download baseline dumps from a remote store.
  /// The baseline implementation should place downloaded dumps into DumpingParameters.dumpRoot
  /// This method is called without any prerequisite to allow it safely running on the main workspace
  protected boolean downloadDumpsFromRemote(DumpingParameters parameters, CacheKey cacheKey) throws Exception {
    // The default has no remote store, so a local cache miss always leads to generation.
    return false;
  }

  /// Restores baseline dumps by either reusing locally cached dumps or downloading them from a remote store.
  /// This method is called without any prerequisite to allow safely running on the main workspace
  private boolean restoreDumpsBefore(DumpingParameters parameters) throws Exception {
    var cacheKey = computeCacheKey(parameters);
    if (cacheKey == null) {
      // Corpus repository is dirty -> caching is impossible
      return false;
    }

    // The local cache counts only when every language has a valid "_before" dump, so a partial hit
    // still goes on to the remote store.
    if (allDumpsCached(parameters, cacheKey, parameters.getDumpRoot())) {
      System.out.println("Reusing cached baseline dumps");
      return true;
    }

    if (downloadDumpsFromRemote(parameters, cacheKey)) {
      System.out.println("Downloaded baseline dumps");
      return true;
    }

    return false;
  }

  // Writes to the "_before" path with exactly one cache header. For example, "# CACHE: old\nabc"
  // is stored as key.line() + "\nabc".
  protected static void storeCachedDump(DumpingParameters parameters, CacheKey cacheKey, Language language, String dumpText) throws IOException {
    var beforePath = DumpFile.freshDumpPath(language, "_before", parameters.getDumpRoot());
    Files.createDirectories(beforePath.getParent());
    String content = withCacheLine(dumpText, cacheKey);
    Files.writeString(beforePath, content, StandardCharsets.UTF_8);
  }

  private static void storeCachedDump(DumpingParameters parameters, CacheKey cacheKey, Language language, Path dumpPath) throws IOException {
    storeCachedDump(parameters, cacheKey, language, Files.readString(dumpPath, StandardCharsets.UTF_8));
  }

  private static String withCacheLine(String content, CacheKey cacheKey) {
    // Only an existing header on the first line is removed. Content with a header but no newline
    // is kept whole and gets the new line prepended.
    if (content.startsWith("# CACHE: ")) {
      int newline = content.indexOf('\n');
      if (newline >= 0) {
        content = content.substring(newline + 1);
      }
    }
    return cacheKey.line() + "\n" + content;
  }

  private static boolean allDumpsCached(DumpingParameters parameters, CacheKey cacheKey, Path root) {
    return parameters.getLanguages().stream()
      .map(lang -> DumpFile.freshDumpPath(lang, "_before", root))
      .allMatch(p -> isValidCache(p, cacheKey.line()));
  }

  // With the corpus inside the main repository at commit abc, the line is "# CACHE: repository=abc
  // params=<args>". With a separate corpus repository, it is "mainRepo=abc corpusRepo=def". A
  // dirty separate corpus repository yields null.
  private CacheKey computeCacheKey(DumpingParameters parameters) throws Exception {
    Path corpusRepositoryRoot = parameters.getCorpusRepositoryRoot();
    String mainCommit = getBaselineCommit();
    String corpusCommit;
    String repositoryKey;
    if (isMainRepository(corpusRepositoryRoot)) {
      corpusCommit = mainCommit;
      repositoryKey = "repository=" + mainCommit;
    } else {
      if (!isWorkingTreeClean(corpusRepositoryRoot)) return null;
      corpusCommit = readProcessOutput("git", "-C", corpusRepositoryRoot.toString(), "rev-parse", "HEAD");
      repositoryKey = "mainRepo=" + mainCommit + " corpusRepo=" + corpusCommit;
    }
    String cacheLine = "# CACHE: " + repositoryKey + " params=" + parameters.toBaselineArgs();
    return new CacheKey(cacheLine, mainCommit, corpusCommit);
  }

  private static boolean isMainRepository(Path corpusRepositoryRoot) throws Exception {
    var mainRoot = Path.of(readProcessOutput("git", "rev-parse", "--show-toplevel"));
    var corpusRoot = Path.of(readProcessOutput("git", "-C", corpusRepositoryRoot.toString(), "rev-parse", "--show-toplevel"));
    // isSameFile treats different spellings of the same top-level directory as equal.
    return Files.isSameFile(mainRoot, corpusRoot);
  }

  // A cache is valid only if its first line equals the key line exactly. A missing file or a read
  // error makes it invalid.
  private static boolean isValidCache(Path beforePath, String cacheKey) {
    if (!Files.exists(beforePath)) return false;
    try (var reader = Files.newBufferedReader(beforePath, StandardCharsets.UTF_8)) {
      return cacheKey.equals(reader.readLine());
    }
    catch (IOException e) {
      return false;
    }
  }

  protected static boolean isWorkingTreeClean(Path repo) throws Exception {
    // Both the unstaged and the staged diff must be empty. Untracked files are not seen by git
    // diff.
    return runCmd("git", "-C", repo.toString(), "diff", "--quiet")
      && runCmd("git", "-C", repo.toString(), "diff", "--cached", "--quiet");
  }

  protected static boolean isCommitPushed(Path repo, String commit) throws Exception {
    // Only locally known remote-tracking refs are searched, and nothing is fetched, so a commit
    // counts as pushed if any of them contains it.
    String remoteRefs = readProcessOutput("git", "-C", repo.toString(), "for-each-ref",
                                          "--contains", commit,
                                          "--format=%(refname)", "refs/remotes");
    return !remoteRefs.isBlank();
  }

  public static GitBaseline gitBaseline() throws Exception {
    String branchName = readProcessOutput("git", "branch", "--show-current");
    // The merge-base baseline is used only off main and with no staged or unstaged changes,
    // because checking out another commit needs a clean tree.
    if (!branchName.equals("main") && runCmd("git", "diff", "--quiet") && runCmd("git", "diff", "--cached", "--quiet")) {
      // First, try looking at the main branch
      String mainCommit = readProcessOutput("git", "rev-parse", "origin/main");
      String branchCommit = readProcessOutput("git", "rev-parse", "HEAD");
      String mergeBase = readProcessOutput("git", "merge-base", mainCommit, branchCommit);
      return new GitBaseline() {
        @Override
        public String getBaselineCommit() {
          return mergeBase;
        }

        @Override
        public void workspaceToBaseline() throws Exception {
          if (!runCmd("git", "checkout", mergeBase)) {
            throw new RuntimeException("Failed to check out baseline commit " + mergeBase);
          }
        }

        @Override
        public void restoreWorkspace() throws Exception {
          // In detached HEAD state "git branch --show-current" prints nothing, so the workspace is
          // restored to the commit instead.
          runCmd("git", "checkout", branchName.isEmpty() ? branchCommit : branchName);
        }

        @Override
        public String describe() {
          return "the 'main' branch";
        }
      };
    }
    // Fall back to stashing the current changes in a stash
    var headCommit = readProcessOutput("git", "rev-parse", "HEAD");
    return new GitBaseline() {
      private boolean didStash = false;

      @Override
      public String getBaselineCommit() {
        return headCommit;
      }

      @Override
      public void workspaceToBaseline() throws Exception {
        // "git stash create" builds a stash commit without touching the work tree or the stash
        // list, and prints nothing when there is nothing to stash. In that case no reset happens
        // and restoring does nothing.
        String snap = readProcessOutput("git", "stash", "create", "before-analysis");
        if (!snap.isEmpty()) {
          // The ref keeps the stash commit reachable while reset --hard discards the local
          // changes.
          runCmd("git", "update-ref", "refs/worktree/before-analysis", snap);
          runCmd("git", "reset", "--hard", "HEAD");
          didStash = true;
        }
      }

      @Override
      public void restoreWorkspace() throws Exception {
        if (didStash) {
          // --index restores the staged state as well. Clearing the flag makes a second restore do
          // nothing.
          runCmd("git", "stash", "apply", "--index", "refs/worktree/before-analysis");
          runCmd("git", "update-ref", "-d", "refs/worktree/before-analysis");
          didStash = false;
        }
      }

      @Override
      public String describe() {
        return "the last commit in '" + branchName + "'";
      }
    };

  }

  protected static boolean runCmd(String... cmdLine) throws Exception {
    var builder = new ProcessBuilder(cmdLine);
    // Child processes see the running JVM's home as JAVA_HOME, and their output goes to this
    // console.
    builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
    return builder.inheritIO().start().waitFor() == 0;
  }

  protected static String readProcessOutput(String... commandLine) throws IOException, InterruptedException {
    var process = new ProcessBuilder(commandLine).start();
    // Stdout is read fully before waiting, decoded with the platform charset and trimmed. Stderr
    // is not read, and a nonzero exit throws.
    var output = new String(process.getInputStream().readAllBytes()).trim();
    process.waitFor();
    if (process.exitValue() != 0) {
      throw new RuntimeException("Process " + List.of(commandLine) + " finished with an error");
    }
    return output;
  }
}
