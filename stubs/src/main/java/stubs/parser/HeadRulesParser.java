package stubs.parser;

import ai.grazie.rules.util.BatchParser;
import ai.grazie.text.TextRange;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.languagetool.Language;

/**
 * Stands in for the cloud dependency parser a caller hands to {@code TreeSupport.toTreesFromCloud}, which is not to
 * be had here: it splits each sentence into words (with LanguageTool's word tokenizer unless a language splits them
 * its own way), tags the words and attaches each word to a head by simple rules of its language, with UD relations.
 * The rules are in the subclasses: {@link GermanParserStandIn}, {@link RussianHeadRulesParser},
 * {@link UkrainianHeadRulesParser}.
 *
 * @param <T> the tags of one word the rules read
 */
public abstract class HeadRulesParser<T> implements BatchParser<List<SentenceWithTreeDependencies.Node>> {
  protected final Language language;

  protected HeadRulesParser(Language language) {
    this.language = language;
  }

  @Override
  public LinkedHashMap<String, List<SentenceWithTreeDependencies.Node>> parse(List<String> sentences) {
    LinkedHashMap<String, List<SentenceWithTreeDependencies.Node>> result = new LinkedHashMap<>();
    for (String sentence : sentences) {
      result.computeIfAbsent(sentence, this::parseSentence);
    }
    return result;
  }

  private List<SentenceWithTreeDependencies.Node> parseSentence(String sentence) {
    List<String> forms = new ArrayList<>();
    List<TextRange> ranges = new ArrayList<>();
    tokenize(sentence, forms, ranges);
    int n = forms.size();
    int[] heads = new int[n];
    String[] rels = new String[n];
    attach(forms, tag(forms), heads, rels);

    List<SentenceWithTreeDependencies.Node> arcs = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      arcs.add(new SentenceWithTreeDependencies.Node(String.valueOf(i + 1), String.valueOf(heads[i] + 1), rels[i], ranges.get(i)));
    }
    return arcs;
  }

  /** Adds the sentence's words (no spaces) and their ranges. */
  protected void tokenize(String sentence, List<String> forms, List<TextRange> ranges) {
    int offset = 0;
    for (String token : language.getWordTokenizer().tokenize(sentence)) {
      if (!token.isBlank()) {
        forms.add(token);
        ranges.add(new TextRange(offset, offset + token.length()));
      }
      offset += token.length();
    }
  }

  protected abstract List<T> tag(List<String> forms);

  /** Sets each word's head (the index of another word, -1 for the root) and its relation. */
  protected abstract void attach(List<String> forms, List<T> tags, int[] heads, String[] rels);
}
