/*
 * Tokenizes each distinct text into sentences once, in the constructor. It then gives out the
 * distinct sentence strings of all texts for one batch parse, and afterwards maps the parsed trees
 * back to each text in sentence order. The stored sentence tokens are what connect the two steps,
 * so the map passed to textTrees is looked up by the same strings that sentencesToParse returned.
 */
package ai.grazie.rules.util;

import ai.grazie.nlp.tokenizer.Tokenizer;
import ai.grazie.nlp.tokenizer.sentence.StandardSentenceTokenizer;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Splits texts into sentences for one parsing batch and puts the parsed trees back together per text,
 * each tree placed at its sentence's offset in the text.
 */
public final class BatchSentenceTokenizer {
  private final LinkedHashMap<String, List<Tokenizer.Token>> textSentences = new LinkedHashMap<>();

  public BatchSentenceTokenizer(List<String> texts, StandardSentenceTokenizer tokenizer) {
    for (String text : texts) {
      // computeIfAbsent tokenizes a repeated text only once, and the map keeps the texts in
      // first-seen order.
      textSentences.computeIfAbsent(text, t -> tokenizer.tokenize(t));
    }
  }

  public List<String> sentencesToParse() {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    // A sentence that occurs in several texts, or twice in one, is listed only once, in first-seen
    // order.
    textSentences.values().forEach(sentences -> sentences.forEach(s -> result.add(s.getToken())));
    return new ArrayList<>(result);
  }

  public LinkedHashMap<String, List<Tree>> textTrees(Map<String, Tree> parsed) {
    LinkedHashMap<String, List<Tree>> result = new LinkedHashMap<>();
    for (var entry : textSentences.entrySet()) {
      String text = entry.getKey();
      List<Tree> trees = new ArrayList<>();
      for (Tokenizer.Token sentence : entry.getValue()) {
        Tree tree = parsed.get(sentence.getToken());
        // A sentence missing from the parse result gets no tree instead of failing.
        if (tree != null) {
          // The sentence's range start is passed together with its text, so a shared sentence
          // string is placed per occurrence.
          trees.add(tree.withStartOffset(sentence.getRange().getFirst(), text));
        }
      }
      result.put(text, trees);
    }
    return result;
  }
}
