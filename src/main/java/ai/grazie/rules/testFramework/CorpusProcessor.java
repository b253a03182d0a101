/*
 * Streams every file under a root directory in parallel and splits each non-empty accepted line
 * into sentences. Accepted sentences are grouped into batches of up to 100, and each batch is
 * submitted to a fork-join pool. runSentenceRules parses each batch into trees, checks every tree
 * on its own as a one-sentence document and passes the sentence and its result to the consumer.
 * processSentences blocks until every batch has finished and rethrows the first failing batch's
 * cause. Subclasses narrow the input through acceptLine and acceptSentence, as possiblyHinted
 * does.
 */
package ai.grazie.rules.testFramework;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.tokenizer.Tokenizer;
import ai.grazie.nlp.tokenizer.sentence.StandardSentenceTokenizer;
import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class CorpusProcessor {
  /**
   * This number of texts will be mapped to trees at each thread in the thread pool.
   * The larger it is, the less thread pool synchronization overhead is, but the bigger the risk
   * is to spend several minutes executing just one remaining large task, when all others have been completed.
   */
  private static final int BATCH_SIZE = 100;

  private final BatchTreeParser parser;

  public CorpusProcessor(BatchTreeParser parser) {
    this.parser = parser;
  }

  public static CorpusProcessor possiblyHinted(BatchTreeParser parser, @Nullable String hint) {
    // The cheap substring check on the lower-cased sentence runs first, and the case-insensitive
    // whole-word regex runs only on sentences that pass it.
    return hint == null ? new CorpusProcessor(parser) : new CorpusProcessor(parser) {
      final Pattern quickCheck = Pattern.compile("(?iu).*\\b" + hint + "\\b.*");

      @Override
      protected boolean acceptSentence(String sentence) {
        return sentence.toLowerCase(Locale.ROOT).contains(hint) && quickCheck.matcher(sentence).matches();
      }

      @Override
      protected boolean acceptLine(String line) {
        // Lines get the same test, so a line without the hint is dropped before it is tokenized.
        return acceptSentence(line);
      }
    };
  }

  private void processSentences(String rootPath, Consumer<List<String>> processBatch) {
    // A fresh pool for each call, sized to the processor count and shut down once all files have
    // been read.
    ForkJoinPool executor = new ForkJoinPool(Runtime.getRuntime().availableProcessors());
    Random random = new Random();
    // Synchronized because parallel file and line streams add futures from many threads.
    List<Future<?>> futures = Collections.synchronizedList(new ArrayList<>());
    Language language = parser.support().getGrazieLanguage();
    try (Stream<Path> normalized = filesUnder(rootPath).parallel()) {
      normalized.forEach(path -> {
        // One batch per file, shared by the parallel line stream, so every access to it is guarded
        // by synchronized(batch).
        List<String> batch = new ArrayList<>();
        try (Stream<String> lines = Files.lines(path)) {
          lines.parallel().forEach(line -> {
            line = line.strip();
            if (!line.isEmpty() && acceptLine(line)) {
              List<String> sentences;
              if (seemsSingleSentence(line)) {
                sentences = List.of(line);
                // About one in 1000 lines taken as a single sentence is also run through the real
                // tokenizer, and a mismatch is printed.
                if (random.nextInt(1000) == 42 && !sentences.equals(sentenceTokenize(line, language))) {
                  System.out.println("'seemsSingleSentence' heuristic needs to be fixed, it failed on: " + line);
                }
              } else {
                sentences = sentenceTokenize(line, language);
              }
              for (String sentence : sentences) {
                sentence = sentence.strip();
                if (!sentence.isEmpty() && acceptSentence(sentence)) {
                  synchronized (batch) {
                    batch.add(sentence);
                    if (batch.size() >= BATCH_SIZE) {
                      // A copy is submitted so that clearing the batch for further sentences
                      // doesn't change a task that is already queued.
                      List<String> copy = List.copyOf(batch);
                      batch.clear();
                      futures.add(executor.submit(() -> processBatch.accept(copy)));
                    }
                  }
                }
              }
            }
          });
        }
        catch (IOException e) {
          throw new RuntimeException(e);
        }
        if (!batch.isEmpty()) {
          // The remainder of fewer than 100 sentences goes in after the file's lines are
          // exhausted, when no thread adds to the batch any more.
          futures.add(executor.submit(() -> processBatch.accept(batch)));
        }
      });
    }
    try {
      executor.shutdown();
      // shutdown still runs the queued tasks. The pool may take up to 3 hours, and the get loop
      // then surfaces any batch exception.
      if (!executor.awaitTermination(3, TimeUnit.HOURS)) throw new AssertionError("Not terminated!");
      for (Future<?> future : futures) {
        future.get();
      }
    }
    catch (ExecutionException e) {
      throw new RuntimeException(e.getCause());
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns false if '.', '!' or '?' appears anywhere before the last character. "Hello there."
   * gives true, while "Hi. There" gives false. An empty string gives true, but empty lines are
   * filtered out before this is called.
   */
  private static boolean seemsSingleSentence(String s) {
    for (int i = 0; i < s.length() - 1; i++) {
      char c = s.charAt(i);
      if (c == '.' || c == '!' || c == '?') {
        return false;
      }
    }
    return true;
  }

  protected boolean acceptLine(String line) {
    return true;
  }

  protected boolean acceptSentence(String sentence) {
    return true;
  }

  public void runPattern(String rootPath, NodePattern pattern, BiConsumer<String, MatchingResult> consumer) {
    runSentenceRules(
      rootPath,
      List.of(new Rule.PatternRule("", "", "", null, () -> pattern, new Example[0])),
      consumer
    );
  }

  public void runSentenceRules(
    String rootPath,
    List<Rule.PatternRule> rules,
    BiConsumer<String, MatchingResult> consumer
  ) {
    RuleSet ruleSet = new RuleSet(rules);
    processSentences(rootPath, batch -> {
      // The parser returns a map from sentence to tree. Each tree is checked as its own document,
      // and one dot is printed per finished batch as progress.
      for (Map.Entry<String, Tree> entry : parser.parse(batch).entrySet()) {
        consumer.accept(entry.getKey(), ruleSet.checkAsDocument(List.of(entry.getValue())));
      }
      System.out.print(".");
      System.out.flush();
    });
    System.out.println();
  }
  
  public static StreamEx<Path> filesUnder(String rootPath) {
    return filesUnder(Path.of(rootPath));
  }

  /**
   * Directories and ".DS_Store" files are skipped, and paths are sorted by absolute path for a
   * stable order. The stream wraps Files.walk, so callers must close it, as processSentences does
   * with try-with-resources.
   */
  public static StreamEx<Path> filesUnder(Path root) {
    try {
      return StreamEx.of(Files.walk(root))
        .filter(p -> !Files.isDirectory(p) && !".DS_Store".equals(p.getFileName().toString()))
        .sorted(Comparator.comparing(Path::toAbsolutePath));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static List<String> sentenceTokenize(String line, Language language) {
    return StreamEx.of(StandardSentenceTokenizer.defaultFor(language).tokenize(line))
      .map(Tokenizer.Token::getToken)
      .toList();
  }
}
