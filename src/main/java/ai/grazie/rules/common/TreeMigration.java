/*
 * Holds switches and a file-backed record of sentences whose results differ under the English tree
 * experiment. The record is a text file of line pairs: a sentence, then its failed rule ids joined
 * by semicolons. loadExpectedTreeExpFailures reads the pairs in file order, and dumpEntry writes
 * the same layout with the ids sorted.
 */
package ai.grazie.rules.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

/**
 * A static helper to record the expected failures of the current tree experiments
 */
public class TreeMigration {
  public static final boolean useEnTreeExp = false;

  private static final Path expectedFailuresPath = Path.of("src/test/java/ai/grazie/rules/en/pending_tree_exp_failures.txt");

  public static final String EXPECT_TEST_FAILURE_COMMENT = "tree-exp differs";

  public static final Set<String> enLtRulesCoveredInTreeExp = Set.of(
    "HE_BE",
    "DOWN_SIDE",
    "WHAT_IT_THE",
    "OUT_COME",
    "A_TO",
    "DE_THE",
    "WHAT_IS_YOU",
    "WERE_MD",
    "WHAT_IT_HAPPENING"
  );

  /**
   * The why argument is ignored and t is returned as is.
   */
  public static <T> T revise(String why, T t) {
    return t;
  }

  public static Map<String, Set<String>> loadExpectedTreeExpFailures() {
    try {
      var treeExpFailures = new LinkedHashMap<String, Set<String>>();
      List<String> treeExpLines = Files.readAllLines(expectedFailuresPath);
      // Steps two lines at a time, so a trailing line with no id line after it is skipped; five
      // lines give two entries and drop the fifth.
      for (int i = 0; i + 1 < treeExpLines.size(); i += 2) {
        var line = treeExpLines.get(i);
        // A sentence seen twice fails with AssertionError rather than merging its id sets.
        if (treeExpFailures.containsKey(line)) {
          throw new AssertionError("Duplicate line: " + line);
        }
        // Set.of rejects duplicates, so an id repeated within one line throws
        // IllegalArgumentException.
        treeExpFailures.put(line, Set.of(treeExpLines.get(i + 1).split(";")));
      }
      return treeExpFailures;
    } catch (IOException e) {
      // IO errors are rethrown unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public static synchronized void appendTreeExpExpectation(String sentence, Set<String> failedIds) {
  }

  public static synchronized void removeTreeExpExpectation(String sentence, Set<String> disappearedIds) {
  }

  private static void saveTreeExpFailures(Map<String, Set<String>> map) {
    try {
      Files.writeString(expectedFailuresPath, EntryStream.of(map).mapKeyValue(TreeMigration::dumpEntry).joining("\n"));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static void removeOutdatedTreeExpFailures(Set<String> queried) {
    if (queried.isEmpty()) return;
  }

  private static String dumpEntry(String sentence, Set<String> failedIds) {
    return sentence + "\n" + StreamEx.of(failedIds).sorted().joining(";");
  }

  private static boolean isNotDisappeared(Set disappearedIds, String id) {
    return !disappearedIds.contains(id);
  }

}
