/*
 * Wraps one per-language dump text file and its modification time, and handles naming, locating,
 * renaming, deleting and diffing such files in a dump directory. Names are dump_LL plus an
 * optional suffix plus .txt; the plain dump_LL.txt is the fresh dump, and suffixed files are
 * earlier ones. createDiff strips a leading cache line and applies a caller filter to both sides,
 * copying to temp files only when that changes the text, then runs the external diff tool into
 * diff_LL_INFIX.patch; createDiffs does this from each suffixed earlier dump to this one.
 */
package ai.grazie.rules.testFramework.corpus;

import ai.grazie.nlp.langs.Language;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * A text file containing a pretty-printed dump for a single language
 * Dump filenames are of the form dump_LL_SUF.txt, e.g., dump_en.txt, where LL is language code and SUF is an optional suffix
 */
public record DumpFile(Language language, Path path, FileTime lastModified) {

  private static final String DUMP_EXTENSION = ".txt";
  /**
   * A dump whose first line starts with this prefix has that whole line removed before diffing.
   */
  static final String CACHE_LINE_PREFIX = "# CACHE: ";

  /**
   * Every instance must be named dump_LL..., since infix and rename slice the name by that prefix;
   * otherwise an AssertionError carries the path.
   */
  public DumpFile {
    if (!path.getFileName().toString().startsWith(dumpPrefix(language))) {
      throw new AssertionError(path);
    }
  }

  public DumpFile(Language language, Path path) throws IOException {
    this(language, path, Files.getLastModifiedTime(path));
  }

  public String prettyTime() {
    LocalDateTime fileTime = lastModified.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    LocalDate fileDate = fileTime.toLocalDate();
    LocalDate today = LocalDate.now();
    String time = fileTime.format(DateTimeFormatter.ofPattern("HH:mm"));
    // The &nbsp; entities are for display in HTML labels, e.g. "14:05&nbsp;today" or
    // "14:05,&nbsp;Mar 03".
    String day = today.equals(fileDate) ? "&nbsp;today" : ",&nbsp;" + fileDate.format(DateTimeFormatter.ofPattern("MMM dd"));
    return time + day;
  }

  public String fileName() {
    return path.getFileName().toString();
  }

  private String infix() {
    String name = fileName();
    // Example: dump_en_before.txt loses the 7-character "dump_en" and the ".txt", leaving
    // "_before" and then "before"; the fresh dump_en.txt gives an empty infix.
    String infix = name.substring(dumpPrefix(language).length(), name.length() - DUMP_EXTENSION.length());
    if (infix.startsWith("_")) {
      infix = infix.substring(1);
    }
    return infix;
  }

  public void rename(String infix) {
    // The argument is appended right after dump_LL, so it must carry its own separator, e.g.
    // "_before" gives dump_en_before.txt; an existing target is overwritten.
    Path targetPath = Path.of(path.getParent() + "/" + dumpPrefix(language) + infix + DUMP_EXTENSION);
    try {
      Files.move(path, targetPath, StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * @return true if this dump is a file where the latest dump should be put
   */
  public boolean isFresh() {
    // True only for dump_LL.txt with no suffix at all.
    return fileName().equals(freshDumpName(language, ""));
  }

  public void touch() throws IOException {
    // Sets the file's modification time to now; this record's lastModified field keeps the value
    // captured at construction.
    Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
  }

  private static String dumpPrefix(Language language) {
    return "dump_" + language.getIso();
  }

  private static String freshDumpName(Language language, String nameSuffix) {
    return dumpPrefix(language) + nameSuffix + DUMP_EXTENSION;
  }

  public static List<DumpFile> findDumps(Language language, Path basePath) {
    String prefix = dumpPrefix(language);
    // Lists only the directory's direct entries whose names start with dump_LL; any I/O failure,
    // including one while reading a file's time, surfaces as a RuntimeException.
    try (Stream<Path> files = Files.list(basePath)) {
      return files
              .filter(p -> p.getFileName().toString().startsWith(prefix))
              .map(p -> {
                try { return new DumpFile(language, p); }
                catch (IOException e) { throw new RuntimeException(e); }
              })
              .toList();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public DiffFile createDiff(DumpFile to, String diffInfix, Path basePath, UnaryOperator<String> dumpFilter) throws Exception {
      // Example: an English dump with infix "from_before" writes diff_en_from_before.patch,
      // replacing any earlier file of that name.
      Path diffPath = basePath.resolve("diff_" + language.getIso() + "_" + diffInfix + ".patch");
      Path fromPath = prepareForDiff(path, dumpFilter);
      Path toPath = prepareForDiff(to.path, dumpFilter);
      try {
        // Runs the system diff in unified format with 10 lines of context, with this dump as the
        // old side and to as the new side; its exit status is not inspected.
        new ProcessBuilder("diff", "-U", "10", fromPath.toString(), toPath.toString())
                .redirectOutput(diffPath.toFile())
          .start().waitFor();
      }
      finally {
        // Only paths that prepareForDiff created as temporary copies are deleted; original dumps
        // are recognised by path equality and kept.
        if (!fromPath.equals(path)) {
          Files.deleteIfExists(fromPath);
        }
        if (!toPath.equals(to.path)) {
          Files.deleteIfExists(toPath);
        }
      }
      // toRealPath resolves the path fully and requires the patch to exist; the size is read at
      // this point.
      DiffFile diffFile = new DiffFile(diffPath.toRealPath());
      System.out.println("* Generated diff: file://" + diffFile.path() + " ("+diffFile.size()+" bytes)");
      return diffFile;
  }

  private static Path prepareForDiff(Path p, UnaryOperator<String> dumpFilter) throws IOException {
    String content = Files.readString(p, StandardCharsets.UTF_8);
    String filtered = content;
    // Only the first line is removed, and only when it carries the cache prefix and is followed by
    // a newline.
    if (filtered.startsWith(CACHE_LINE_PREFIX)) {
      int newline = filtered.indexOf('\n');
      if (newline >= 0) {
        filtered = filtered.substring(newline + 1);
      }
    }
    filtered = dumpFilter.apply(filtered);
    // When neither step changed the text, the original file is diffed directly and no temp file is
    // made.
    if (filtered.equals(content)) {
      return p;
    }
    
    Path temp = Files.createTempFile("dump_diff_", ".txt");
    Files.writeString(temp, filtered, StandardCharsets.UTF_8);
    return temp;
  }

  public List<DiffFile> createDiffs(List<DumpFile> prevDumps, Path basePath, UnaryOperator<String> dumpFilter) throws Exception {
    List<DiffFile> diffs = new ArrayList<>();
    for (DumpFile prevDump : prevDumps) {
      String infix = prevDump.infix();
      // Skips the fresh dump, whose infix is empty, and this dump itself; each remaining dump
      // yields a diff named from_INFIX.
      if (!infix.isEmpty() && !prevDump.path().equals(path)) {
        diffs.add(prevDump.createDiff(this, "from_" + infix, basePath, dumpFilter));
      }
    }
    return diffs;
  }

  public static DumpFile createFresh(Language language, String nameSuffix, String text, Path basePath) throws IOException {
    Path path = freshDumpPath(language, nameSuffix, basePath);
    // Overwrites any existing file of that name with the UTF-8 text.
    Files.writeString(path, text, StandardCharsets.UTF_8);
    return new DumpFile(language, path);
  }

  public static Path freshDumpPath(Language language, String nameSuffix, Path basePath) {
    return basePath.resolve(freshDumpName(language, nameSuffix));
  }

  public void delete() {
    try {
      Files.delete(path());
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
