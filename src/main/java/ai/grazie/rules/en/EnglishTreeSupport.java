/*
 * Adapts the shared tree support to English. It names the cloud parser model, builds a
 * LanguageTool-based tagger whose readings are normalised and filtered, and runs
 * EnglishTreeDisambiguator on every tree, whether built from parser output or parsed locally. The
 * other overrides refine generic behaviour with English data: case preservation and spelling
 * consult EnglishHunspell, inflection and synthesis drop variant-incompatible or listed forms, and
 * quote detection scans neighbouring tokens.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;
import org.languagetool.language.English;
import org.languagetool.tagging.disambiguation.rules.XmlRuleDisambiguator;

public class EnglishTreeSupport extends TreeSupport {
  /**
   * The name of the cloud model used as a default model for English language.
   */
  protected static final String JVM_EN_CLOUD_MODEL_NAME = "gml-supar-ewt-bert-aug-v3";

  public EnglishTreeSupport(English language) {
    super(language);
  }

  @Override
  @NotNull
  public String getCloudTreeModelName() {
    return JVM_EN_CLOUD_MODEL_NAME;
  }

  @Override
  @NotNull
  public List<String> getCloudParserOptions() {
    return JVM_CLOUD_PARSER_OPTIONS;
  }

  @Override public boolean needsNer() {
    return true;
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  static LTTagger createTagger(Language language) {
    return new LTTagger(language, () -> new XmlRuleDisambiguator(language, true)) {
      @Override
      public List<Tree.Reading> toReadings(AnalyzedTokenReadings token) {
        // Each reading's tag is normalised by fixPOS before filtering. distinct then merges
        // readings that have become identical, for example two tags starting with "NN:" that share
        // a lemma.
        return super.toReadings(token).stream()
          .map(t -> new Tree.Reading(fixPOS(t.pos()), t.lemma()))
          .filter(r -> !shouldRemoveReading(r, token.getToken()))
          .distinct().toList();
      }
    };
  }

  @Override public Tree buildTree(String text, List<SentenceWithTreeDependencies.Node> conllu) {
    // The disambiguator runs on the tree the superclass builds, so trees from parser output get
    // the same pruning as locally parsed ones.
    return new EnglishTreeDisambiguator(super.buildTree(text, conllu)).disambiguateByTree();
  }

  @Override
  public Tree parseLocally(Tree flatTree) {
    // disambiguated by the tree like a parsed tree from buildTree
    return new EnglishTreeDisambiguator(EnglishSyntaxParser.parse(flatTree)).disambiguateByTree();
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return EnglishCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    return "'" + text + "'";
  }

  @Override
  protected boolean shouldPreserveCase(TextChange.Replacement change, Tree tree, String prevText) {
    String firstWord = getFirstWord(prevText);
    // Case is kept only when the superclass agrees and the lowercased first word of the previous
    // text is accepted by the speller.
    return super.shouldPreserveCase(change, tree, prevText) &&
           isAcceptedBySpellchecker(firstWord.toLowerCase(Locale.ROOT));
  }

  static String getFirstWord(String text) {
    String firstWord = text;
    // The text is cut at the first space and then at the first hyphen, each only past index 0.
    // Example: "well-known fact" gives "well", while "-x y" gives "-x".
    int space = firstWord.indexOf(' ');
    if (space > 0) firstWord = firstWord.substring(0, space);
    int dash = firstWord.indexOf('-');
    if (dash > 0) firstWord = firstWord.substring(0, dash);
    return firstWord;
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    return !Semantics.needsCapitalization.matches(node);
  }

  @Override
  public List<String> inflectNode(Node node, String posRegex, String posReplacement) {
    List<String> result = super.inflectNode(node, posRegex, posReplacement);
    Tree tree = node.tree();
    if (!result.isEmpty()) {
      // Variant filtering is skipped when no inflection was found.
      result = VariantDifferences.removeVariantIncompatibleSuggestions(result, tree);
    }
    return result;
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    // When a plural noun is turned into a singular, the lemma itself is returned if the tagger
    // gives it an NN reading, and synthesis is skipped.
    if (srcPos.equals("NNS") && targetPos.equals("NN") && tagToken(lemma).hasPos("NN")) {
      return List.of(lemma);
    }
    if (lemma.equals("instal") && form.toLowerCase(Locale.ROOT).contains("install")) {
      return List.of();
    }
    List<String> list = super.synthesize(form, lemma, srcPos, targetPos);
    if (lemma.equals("leave")) {
      list.remove("leaved");
    }

    if (lemma.equals("bus")) {
      list.remove("busses");
    }
    if (lemma.equals("diploma")) {
      list.remove("diplomata");
    }
    if (lemma.equals("pay")) {
      list.remove("payed");
    }
    if (lemma.equals("money")) {
      list.removeAll(List.of("monies", "moneys"));
    }
    // Forms of focus with a doubled s are kept only when the source form already uses one. For
    // example, "focussed" keeps "focusses", but "focused" loses it.
    if (lemma.equals("focus") && !form.startsWith("focuss")) {
      list.removeIf(s -> s.startsWith("focuss"));
    }
    list.remove("youngers");

    return list;
  }

  private static boolean shouldRemoveReading(Tree.Reading reading, String form) {
    // These readings are dropped: lemma "prex" unless the token is "prex" in any case, JJ for
    // "test", and NN for "optimise".
    if ("prex".equals(reading.lemma())) {
      return !form.equalsIgnoreCase("prex");
    }
    if ("test".equalsIgnoreCase(form) && reading.hasPos("JJ")) {
      return true;
    }
    if ("optimise".equalsIgnoreCase(form) && reading.hasPos("NN")) {
      return true;
    }

    return false;
  }
  private static String fixPOS(String pos) {
    // Any tag starting with "NN:" becomes NN, and null is returned unchanged.
    return pos != null && pos.startsWith("NN:") ? "NN" : pos;
  }

  @Override
  public Quotes getAllQuotes() {
    return EnglishTreePatterns.quotes;
  }

  /**
   * These patterns match a token holding an opening parenthesis followed by a double quote, and
   * one holding a double quote followed by a closing parenthesis. Each stops the scan on the side
   * where it cannot enclose the node.
   */
  private static final NodePattern opParenthQuote = NodePattern.N.form(".*\\([\"“”].*");
  private static final NodePattern quoteClParenth = NodePattern.N.form(".*[\"“”]\\).*");
  @Override
  public boolean isInsideQuotes(Node node) {
    // The backward scan starts from the token before the node and stops at the first quote-like
    // token. It returns true for a standalone opening quote in opening position, or for a
    // withOnlyQuote token that is not quote-then-parenthesis. A standalone opening single quote
    // only sets this flag, which the forward scan requires before a closing apostrophe counts.
    boolean hasOpeningApos = false;
    for (Node each : (Iterable<Node>) node.back().skip(1)::iterator) {
      if (EnglishTreePatterns.onlyQuotes.matches(each)) {
        if (EnglishTreePatterns.quotes.canBeOpeningQuote(each.form()) && Quotes.openingPosition.matches(each)) {
          return true;
        }
        break;
      }
      if (EnglishTreePatterns.onlyApos.matches(each)) {
        if ((each.form().equals("'") || each.form().equals("‘") || each.form().equals("`")) && Quotes.openingPosition.matches(each)) {
          hasOpeningApos = true;
        }
        break;
      }
      if (EnglishTreePatterns.withOnlyQuote.matches(each) && !quoteClParenth.matches(each)) {
        return true;
      }
      if (quoteClParenth.matches(each)) break;
    }

    // The forward scan mirrors the backward one, starting from the token after the node. A closing
    // ', ’ or ` returns true only when hasOpeningApos was set.
    for (Node each : (Iterable<Node>) node.forward().skip(1)::iterator) {
      if (EnglishTreePatterns.onlyQuotes.matches(each)) {
        if (EnglishTreePatterns.quotes.canBeClosingQuote(each.form()) && Quotes.closingPosition.matches(each)) {
          return true;
        }
        break;
      }
      if (hasOpeningApos && (each.form().equals("'") || each.form().equals("’") || each.form().equals("`")) && Quotes.closingPosition.matches(each)) {
        return true;
      }
      if (EnglishTreePatterns.withOnlyQuote.matches(each) && !opParenthQuote.matches(each)) {
        return true;
      }
      if (opParenthQuote.matches(each)) break;
    }
    return false;
  }

  @Override
  public boolean isAcceptedBySpellchecker(String word) {
    return EnglishHunspell.isEnglishWord(word, true);
  }

  @Override
  public List<String> similarWords(String form) {
    return EnglishHunspell.getSpellerSuggestions(form);
  }
}
