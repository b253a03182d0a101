/*
 * Adapts the shared tree support to Ukrainian. Every built tree passes through the Ukrainian
 * disambiguator, and tagging uses a LanguageTool-backed tagger that turns typographic apostrophes
 * into ASCII ones before lookup. Because lookup works on ASCII apostrophes, inflected forms are
 * converted back to the source token's apostrophe style, and synthesized forms are filtered.
 * Quoting uses guillemets and the shared Ukrainian quote set.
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
import ai.grazie.spell.lists.WordListWithFrequency;

import cloud.jetbrains.sdk.ml.ner.client.model.SentenceWithNERAnnotations;
import cloud.jetbrains.sdk.ml.tree.client.model.SentenceWithTree;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;
import org.languagetool.JLanguageTool;
import org.languagetool.Language;

@NullMarked
public class UkrainianTreeSupport extends TreeSupport {
  /**
   * A token is truly lower case when it has a part of speech whose tag does not contain "name".
   */
  private static final NodePattern lowerCase = NodePattern.N.anyPos().noPos(".*name.*");


  public UkrainianTreeSupport(Language ltLanguage) {
    // With no word list, the supplier yields null.
    this(ltLanguage, () -> null);
  }

  public UkrainianTreeSupport(Language language, Supplier<@Nullable WordListWithFrequency> hunspell) {
    super(language, hunspell);
    // This check runs only when Java assertions are enabled.
    assert language.getShortCode().equals("uk");
  }

  @Override
  public List<String> getCloudParserOptions() {
    return List.of("ensure_proj", "use_v2_1_tokenizer");
  }

  @Override
  public boolean isTrulyLowerCase(Node token) {
    return lowerCase.matches(token);
  }

  @Override
  public Tree buildTree(SentenceWithTree conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    return new UkrainianTreeDisambiguator(super.buildTree(conllu, ner, checkCancelled)).disambiguateByTree();
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  static LTTagger createTagger(Language language) {
    return new LTTagger(language, () -> {
      // Empty equivalence features are taken as a sign that the language is not yet set up, so
      // setup happens before its disambiguator is returned.
      if (language.getUnifierConfiguration().getEquivalenceFeatures().isEmpty()) {
        new JLanguageTool(language); // constructed only for its initialization side effects
      }
      return language.getDisambiguator();
    }) {

      @Override
      public String normalizeToken(String token) {
        return UkrainianTreeSupport.normalizeApostrophes(token);
      }
    };
  }

  static String normalizeApostrophes(String token) {
    // Both the right single quote and the modifier-letter apostrophe become "'", e.g. "м’ята"
    // becomes "м'ята". Tokens without either are returned without running the regex.
    return (!token.contains("’") && !token.contains("ʼ"))
           ? token
           : token.replaceAll("[’ʼ]", "'");
  }

  @Override
  public List<String> inflectNode(Node node, String axisRegex, String tag) {
    var result = super.inflectNode(node, axisRegex, tag);
    // Results carry ASCII apostrophes, so the source token's style is restored. "’" is checked
    // first, so a token containing both marks gets "’".
    if (node.rawForm().contains("’"))
      return result.stream().map(it -> it.replaceAll("'", "’")).toList();
    if (node.rawForm().contains("ʼ"))
      return result.stream().map(it -> it.replaceAll("'", "ʼ")).toList();
    return result;
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    List<String> result = super.synthesize(form, lemma, srcPos, targetPos);
    // For reflexive verb targets, only variants whose ending matches the input are kept. An input
    // ending in "я" drops results ending in "ь", and an input ending in "ь" drops results ending
    // in "я". removeIf needs the list from super to be mutable.
    if (targetPos.startsWith("verb:rev:") && form.endsWith("я")) {
      result.removeIf(it -> it.endsWith("ь"));
    }
    if (targetPos.startsWith("verb:rev:") && form.endsWith("ь")) {
      result.removeIf(it -> it.endsWith("я"));
    }
    // "людинам" is removed from every result.
    result.remove("людинам");
    return result;
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return UkrainianCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    // Wraps the text in guillemets, e.g. "так" becomes «так».
    return "«" + text + "»";
  }

  @Override
  public Quotes getAllQuotes() {
    return UkrainianTreePatterns.quotes;
  }
}
