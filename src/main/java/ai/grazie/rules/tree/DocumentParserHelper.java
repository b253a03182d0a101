package ai.grazie.rules.tree;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.text.exclusions.SentenceWithExclusions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the sentences of a document to parse, per language, and puts the parsed trees back in
 * their place. The sentence texts add up to the document text, with the whitespace between them,
 * and each tree is placed at its sentence's offset in it.
 */
public final class DocumentParserHelper {
  private final List<DocumentSentence> document;

  public DocumentParserHelper(List<DocumentSentence> document) {
    this.document = document;
  }

  /**
   * @return the distinct sentence texts without the whitespace around them, and those with exclusions of unknown kind
   * also with the exclusions stubbed, per language
   */
  public Map<Language, List<String>> sentencesToParse() {
    Map<Language, LinkedHashSet<String>> result = new LinkedHashMap<>();
    for (DocumentSentence sentence : document) {
      result.computeIfAbsent(sentence.language, __ -> new LinkedHashSet<>()).add(sentence.text.strip());
      String stubbed = stubbed(sentence);
      if (stubbed != null) result.get(sentence.language).add(stubbed);
    }
    Map<Language, List<String>> lists = new LinkedHashMap<>();
    result.forEach((language, texts) -> lists.put(language, new ArrayList<>(texts)));
    return lists;
  }

  /**
   * @param trees the trees of {@link #sentencesToParse()}, per language
   * @return the sentences with their trees, null where a sentence has none; a tree carries the tree of its sentence
   * with the exclusions stubbed
   */
  public List<DocumentSentence.Parsed> withTrees(Map<Language, ? extends Map<String, Tree>> trees) {
    String fullText = String.join("", document.stream().map(s -> s.text).toList());
    List<DocumentSentence.Parsed> result = new ArrayList<>();
    int offset = 0;
    for (DocumentSentence sentence : document) {
      String stripped = sentence.text.strip();
      Map<String, Tree> languageTrees = trees.get(sentence.language);
      @Nullable Tree tree = languageTrees == null ? null : languageTrees.get(stripped);
      String stubbed = stubbed(sentence);
      @Nullable Tree stubbedTree = tree == null || stubbed == null ? null : languageTrees.get(stubbed);
      if (stubbedTree != null) {
        tree = tree.withStubbed(new Tree.StubbedSentence(new SentenceWithExclusions(sentence.text, sentence.exclusions), stubbedTree));
      }
      int start = offset + sentence.text.indexOf(stripped);
      result.add(sentence.withTree(tree == null ? null : tree.withStartOffset(start, fullText)));
      offset += sentence.text.length();
    }
    return result;
  }

  /**
   * @return the sentence text with its exclusions of unknown kind stubbed, without the whitespace around it; null if
   * it has no such exclusion
   */
  private static @Nullable String stubbed(DocumentSentence sentence) {
    String stubbed = new SentenceWithExclusions(sentence.text, sentence.exclusions).stubExclusions();
    return stubbed == null ? null : stubbed.strip();
  }
}
