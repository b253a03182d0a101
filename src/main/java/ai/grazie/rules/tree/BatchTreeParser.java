package ai.grazie.rules.tree;

import ai.grazie.nlp.tokenizer.sentence.StandardSentenceTokenizer;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.util.BatchParser;
import ai.grazie.rules.util.BatchSentenceTokenizer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface BatchTreeParser extends BatchParser<Tree> {
  TreeSupport support();
  TreeSource getSource();

  default @Nullable BatchTreeParser getSecondaryParser() { return null; }

  /**
   * Creates a parser delegating to this one which reports {@code secondary} as its secondary parser
   */
  default BatchTreeParser withSecondary(@Nullable BatchTreeParser secondary) {
    if (secondary != null) {
      // Only a Cloud parser may take a secondary, and that secondary must be Local. This is
      // checked only when assertions are enabled.
      assert getSource() == TreeSource.Cloud && secondary.getSource() == TreeSource.Local;
    }
    return new BatchTreeParser() {
      @Override public TreeSupport support() { return BatchTreeParser.this.support(); }
      @Override public TreeSource getSource() { return BatchTreeParser.this.getSource(); }
      // Parsing always goes to this parser; the secondary is only reported, never called.
      @Override public LinkedHashMap<String, Tree> parse(List<String> sentences) {
        return BatchTreeParser.this.parse(sentences);
      }
      @Override public @Nullable BatchTreeParser getSecondaryParser() { return secondary; }
    };
  }

  /**
   * @return a parser giving flat trees (see {@link Tree#getFlatTree()}), without parsing
   */
  static BatchTreeParser flat(TreeSupport support) {
    return new BatchTreeParser() {
      @Override public TreeSupport support() { return support; }
      @Override public TreeSource getSource() { return TreeSource.ForcedFlat; }
      @Override public LinkedHashMap<String, Tree> parse(List<String> sentences) {
        LinkedHashMap<String, Tree> result = new LinkedHashMap<>();
        for (String sentence : sentences) {
          result.computeIfAbsent(sentence, s -> Tree.build(support, s, List.of()).getFlatTree());
        }
        return result;
      }
    };
  }

  enum TreeSource {
    Cloud, Local,
    ForcedFlat
  }

  /**
   * @return the trees of this text's sentences
   */
  default List<Tree> parseTokenized(String text) {
    // The single text is its own key in the returned map.
    return parseTokenized(List.of(text)).get(text);
  }

  default LinkedHashMap<String, List<Tree>> parseTokenized(List<String> texts) {
    return parseTokenized(texts, StandardSentenceTokenizer.defaultFor(support().getGrazieLanguage()));
  }

  /**
   * Splits every text into sentences returned by {@code tokenizer} and parses them in a batch.
   */
  default LinkedHashMap<String, List<Tree>> parseTokenized(List<String> texts, StandardSentenceTokenizer tokenizer) {
    // Texts are split into sentences, parsed in one batch, and the trees are regrouped per text.
    // Duplicate texts share one key.
    var batcher = new BatchSentenceTokenizer(texts, tokenizer);
    return batcher.textTrees(parse(batcher.sentencesToParse()));
  }

  /**
   * Parses the sentences of a document in this parser's language in one batch; the others get no tree.
   */
  default List<DocumentSentence.Parsed> parseDocument(List<DocumentSentence> document) {
    var helper = new DocumentParserHelper(document);
    var language = support().getGrazieLanguage();
    return helper.withTrees(Map.of(language, parse(helper.sentencesToParse().getOrDefault(language, List.of()))));
  }
}
