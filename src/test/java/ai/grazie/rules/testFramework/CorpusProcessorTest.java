/*
 * Writes small text files into a temporary folder, parses their sentences into flat trees with the
 * shared parser, and checks which sentences the form pattern for "cat" reports through the
 * callback. run gathers each sentence with its MatchingResult in a ConcurrentHashMap, so puts made
 * from other threads keep every entry. A hint narrows which sentences reach the pattern at all,
 * and an exception thrown in the callback must end the whole run.
 */
package ai.grazie.rules.testFramework;

import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.tree.BatchTreeParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ai.grazie.nlp.langs.Language.ENGLISH;
import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.*;

/** A pattern searched for in the sentences of a corpus folder, parsed into flat trees. */
class CorpusProcessorTest {
  private static final BatchTreeParser parser = BatchTreeParser.flat(TestTrees.support);

  private static Map<String, MatchingResult> run(Path dir, String hint) {
    Map<String, MatchingResult> found = new ConcurrentHashMap<>();
    // A null hint lets every sentence through; the "dog" call below shows that a hint admits only
    // sentences that contain it.
    CorpusProcessor.possiblyHinted(parser, hint).runPattern(dir.toString(), N.form("cat"), found::put);
    return found;
  }

  @Test
  void aPatternIsMatchedInEverySentenceOfTheFilesUnderTheFolder(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("a.txt"), "The cat sat. A dog barked at the cat.\n\nNo cats here.\n");
    Files.writeString(Files.createDirectories(dir.resolve("more")).resolve("b.txt"), "My cat sleeps!\n");
    // Files are found recursively and come sorted, the nested file after the top-level one.
    assertEquals(List.of("a.txt", "more/b.txt"), CorpusProcessor.filesUnder(dir).map(p -> dir.relativize(p).toString()).toList());
    assertEquals(List.of("The cat sat.", "A dog barked at the cat."), CorpusProcessor.sentenceTokenize("The cat sat. A dog barked at the cat.", ENGLISH));

    Map<String, MatchingResult> found = run(dir, null);
    // Every sentence gets an entry, even "No cats here.", whose result is empty because the form
    // "cat" does not match "cats".
    assertEquals(Set.of("The cat sat.", "A dog barked at the cat.", "No cats here.", "My cat sleeps!"), found.keySet());
    assertEquals(Set.of("The cat sat.", "A dog barked at the cat.", "My cat sleeps!"),
                 found.entrySet().stream().filter(e -> !e.getValue().isEmpty()).map(Map.Entry::getKey).collect(Collectors.toSet()));
    assertEquals(Set.of("A dog barked at the cat."), run(dir, "dog").keySet());
  }

  @Test
  void aFailingBatchFailsTheRun(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("a.txt"), "The cat sat.\n");
    // The exception from the callback leaves runPattern as a RuntimeException instead of being
    // lost.
    assertThrows(RuntimeException.class, () -> new CorpusProcessor(parser).runPattern(dir.toString(), N.form("cat"), (sentence, result) -> {
      throw new IllegalStateException(sentence);
    }));
  }
}
