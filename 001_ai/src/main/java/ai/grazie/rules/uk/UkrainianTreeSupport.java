/*
 * Adapts the generic dependency-tree support to Ukrainian. Trees built from parser output pass
 * through a Ukrainian disambiguator. The tagger folds typographic apostrophes (U+2019, U+02BC) to
 * ASCII before tagging, and inflected forms get the writer's apostrophe back. Synthesis results
 * are filtered for reflexive verbs, and quoting uses guillemets.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.languagetool.Language;

public class UkrainianTreeSupport extends TreeSupport {
  /**
   * Matches a node with any part-of-speech tag as long as none contains "name", so tokens tagged
   * as names are not treated as truly lower case.
   */
  private static final NodePattern lowerCase = NodePattern.N.anyPos().noPos(".*name.*");

  public UkrainianTreeSupport(Language language) {
    super(language);
    // Only checked when assertions are enabled; the support expects a LanguageTool language with
    // code "uk".
    assert language.getShortCode().equals("uk");
  }

  @Override
  public @NotNull String getCloudTreeModelName() {
    return "gml-all-trf-v4-exp";
  }

  @Override
  public @NotNull List<String> getCloudParserOptions() {
    return EXP_CLOUD_PARSER_OPTIONS;
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    return lowerCase.matches(node);
  }

  @Override
  public Tree buildTree(String text, List<SentenceWithTreeDependencies.Node> conllu) {
    // The base class builds the tree first, and the disambiguator then returns the refined tree
    // that callers receive.
    return new UkrainianTreeDisambiguator(super.buildTree(text, conllu)).disambiguateByTree();
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  /**
   * Static so the same apostrophe-normalizing tagger can be built for any given language without
   * an instance.
   */
  static LTTagger createTagger(Language language) {
    return new LTTagger(language) {
      @Override
      public String normalizeToken(String token) {
        return normalizeApostrophes(token);
      }
    };
  }

  @SuppressWarnings("RegExpRedundantEscape")
  static @NotNull String normalizeApostrophes(String token) {
    // Worked case: "м’ята" becomes "м'ята"; the contains checks skip the regex replacement when
    // neither character is present.
    return token.contains("\u2019") || token.contains("\u02bc") ? token.replaceAll("[\u2019\u02bc]", "\'") : token;
  }

  @Override
  public List<String> inflectNode(Node node, String posRegex, String posReplacement) {
    List<String> result = super.inflectNode(node, posRegex, posReplacement);
    // Undoes the tagger's folding in the output: ASCII apostrophes in every result take the raw
    // form's character, and U+2019 wins if both appear.
    if (node.rawForm().contains("\u2019")) {
      return result.stream().map(s -> s.replaceAll("\'", "\u2019")).toList();
    }
    if (node.rawForm().contains("\u02bc")) {
      return result.stream().map(s -> s.replaceAll("\'", "\u02bc")).toList();
    }
    return result;
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    List<String> result = super.synthesize(form, lemma, srcPos, targetPos);
    // For reflexive verb targets, candidates must keep the source form's final letter: a form
    // ending in "я" drops results ending in "ь", and the reverse.
    if (targetPos.startsWith("verb:rev:") && form.endsWith("я")) {
      result.removeIf(s -> s.endsWith("ь"));
    }
    if (targetPos.startsWith("verb:rev:") && form.endsWith("ь")) {
      result.removeIf(s -> s.endsWith("я"));
    }
    // This single form is removed from every synthesis result, whatever the input.
    result.remove("людинам");
    return result;
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return UkrainianCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    // Wraps text in guillemets, e.g. text becomes «text».
    return "«" + text + "»";
  }

  @Override
  public Quotes getAllQuotes() {
    return UkrainianTreePatterns.quotes;
  }
}
