package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.util.BatchParser;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.spell.lists.WordListWithFrequency;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import cloud.jetbrains.sdk.ml.tree.client.model.SentenceWithTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.Language;
import org.languagetool.rules.patterns.CaseConversionHelper;
import org.languagetool.rules.patterns.Match;
import org.languagetool.rules.spelling.SpellingCheckRule;
import org.languagetool.tools.StringTools;

/**
 * Base class for implementing tree-based rules.
 */
public abstract class TreeSupport {
  /**
   * Read once at class load, so setting the system property later has no effect; 32 is used when
   * the property is absent or not an integer.
   */
  public final static int CLOUD_BATCH_SIZE = Integer.getInteger("grazie.parsing.batch.size", 32);
  protected final static String JVM_CLOUD_MODEL_NAME = "gml-all-trf-v4";
  protected final static List<String> JVM_CLOUD_PARSER_OPTIONS = List.of("ensure_proj", "use_v2_tokenizer");
  protected final static String EXP_CLOUD_MODEL_NAME = "gml-all-trf-v4-exp";
  protected final static List<String> EXP_CLOUD_PARSER_OPTIONS = List.of("ensure_proj");

  public final static String CLOUD_NER_VERSION = "v2";

  final Tagger tagger;
  private final Language ltLanguage;
  private final ai.grazie.nlp.langs.Language grazieLanguage;
  private final Supplier<@Nullable WordListWithFrequency> hunspell;

  /**
   * @param ltLanguage corresponding language object to use as primary source of linguistic data
   */
  public TreeSupport(Language ltLanguage) {
    this(ltLanguage, () -> null);
  }

  /**
   * @param hunspell the word list the spellchecker uses; when it gives null, LanguageTool's default spelling rule is used
   */
  public TreeSupport(Language ltLanguage, Supplier<@Nullable WordListWithFrequency> hunspell) {
    this.hunspell = hunspell;
    // Assigned before createTagger runs, because the default createTagger reads ltLanguage. A
    // subclass override of createTagger also runs before the subclass's own fields are
    // initialized.
    this.ltLanguage = ltLanguage;
    this.tagger = createTagger();
    this.grazieLanguage = ai.grazie.nlp.langs.Language.Companion.parse(ltLanguage.getShortCode());
  }

  public ai.grazie.nlp.langs.Language getGrazieLanguage() {
    return grazieLanguage;
  }

  /**
   * @return name of parsing model on the cloud server
   */
  public @NotNull String getCloudTreeModelName() {
    return TreeSupport.JVM_CLOUD_MODEL_NAME;
  }

  /**
   * @return additional options to pass to the cloud parser
   */
  public @NotNull List<String> getCloudParserOptions() {
    return TreeSupport.JVM_CLOUD_PARSER_OPTIONS;
  }

  /**
   * @return true if this language's tree rules need named entity annotations.
   */
  public boolean needsNer() {
    return false;
  }

  /**
   * @return language-specific tagger implementation
   */
  protected Tagger createTagger() {
    return new LTTagger(ltLanguage);
  }

  /**
   * Construct the wrapping {@link Tree} object.
   *
   * @param trees the actual tree parsed from text
   * @return language-specific tree
   */
  public Tree buildTree(String text, List<SentenceWithTreeDependencies.Node> trees) {
    return Tree.build(this, text, trees);
  }

  public final Tree buildTree(SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner) {
    var res = buildTree(conllu.getText(), Arrays.asList(conllu.getTree()));
    if (ner != null) {
      // Checked only when assertions are enabled. NER annotations are attached on the assumption
      // that their offsets refer to this same sentence text.
      assert conllu.getText().equals(ner.getText());
      res = res.withNamedEntities(Arrays.asList(ner.getAnnotations()));
    }
    return res;
  }

  /**
   * Construct the {@link Tree} of a sentence the cloud parser returned, with its named entities.
   *
   * @param checkCancelled called before the work starts, to throw if it is no longer needed
   */
  public Tree buildTree(SentenceWithTree conllu,
                        @Nullable cloud.jetbrains.sdk.ml.ner.client.model.SentenceWithNERAnnotations ner,
                        @Nullable Runnable checkCancelled) {
    if (checkCancelled != null) {
      checkCancelled.run();
    }
    List<SentenceWithTreeDependencies.Node> nodes = StreamEx.of(conllu.getTree())
      .map(n -> new SentenceWithTreeDependencies.Node(n.getId(), n.getHeadId(), n.getDependency(),
                                                      new ai.grazie.text.TextRange(n.getRange().getStart(), n.getRange().getEndExclusive())))
      .toList();
    Tree tree = buildTree(conllu.getText(), nodes);
    if (ner == null) return tree;
    return tree.withNamedEntities(StreamEx.of(ner.getAnnotations())
      .mapToEntry(a -> StreamEx.of(SentenceWithNERAnnotations.Annotation.Label.values()).findFirst(l -> l.name().equals(a.getLabel())).orElse(null))
      .nonNullValues()
      .mapKeyValue((a, label) -> new SentenceWithNERAnnotations.Annotation(new ai.grazie.text.TextRange(a.getRange().getStart(), a.getRange().getEndExclusive()), label))
      .toList());
  }

  /**
   * @return language-specific object to help identifying wrong tree generation
   */
  public abstract CrazyParseDetector crazyParseDetector();

  /**
   * Format a given text as quote of this natural language.
   *
   * @param text text to format
   * @return formatted text in the quote format of this natural language
   */
  public abstract String quote(String text);

  /**
   * Returns the characters that will be used for quoting.
   */
  public abstract Quotes getAllQuotes();

  /**
   * The quote token nearest to the node on each side decides, and skip(1) leaves out the node
   * itself. If that nearest quote is not a quote of the right kind in the right position, the scan
   * on that side stops. A matching quote on either side alone is enough to return true.
   */
  public boolean isInsideQuotes(Node node) {
    Quotes quotes = getAllQuotes();
    for (Node each : node.back().skip(1)) {
      if (quotes.canBeAnyQuote(each.form())) {
        if (quotes.canBeOpeningQuote(each.form()) && Quotes.openingPosition.matches(each)) {
          return true;
        }
        break;
      }
    }
    for (Node each : node.forward().skip(1)) {
      if (quotes.canBeAnyQuote(each.form())) {
        if (quotes.canBeClosingQuote(each.form()) && Quotes.closingPosition.matches(each)) {
          return true;
        }
        break;
      }
    }
    return false;
  }

  /**
   * By default, the case is preserved when the previous text starts with an uppercase letter
   * or consists of more than one character, all uppercase.
   *
   * @param replacement replacement candidate that may need capitalization
   * @param tree        the editable sentence representation
   * @param prevText    previous text under rule support
   * @return true when the case of the replacement is to be conformed to its preceding text
   */
  protected boolean shouldPreserveCase(TextChange.Replacement replacement, Tree tree, String prevText) {
    return StringTools.startsWithUppercase(prevText) || prevText.length() > 1 && StringTools.isAllUppercase(prevText);
  }

  /**
   * Every letter word must start with an uppercase letter. At least one of them must also be a
   * word that is normally lowercase and not at the sentence start; otherwise the capitals are
   * explained by ordinary capitalization. With the default isTrulyLowerCase this returns false.
   */
  public boolean hasAllCapitalizedStyle(Tree tree) {
    boolean hasTrulyLowerCase = false;
    for (Node node : tree.nodes()) {
      if (CommonPatterns.letterWord.matches(node)) {
        if (!Character.isUpperCase(node.form().charAt(0))) {
          return false;
        }
        if (!hasTrulyLowerCase) {
          // Once such a word is found, the more expensive checks are skipped for the remaining
          // words.
          hasTrulyLowerCase = isTrulyLowerCase(node) && !hasOnlyPunctuationBefore(tree.text(), node.startOffset());
        }
      }
    }
    return hasTrulyLowerCase;
  }

  public boolean isTrulyLowerCase(Node node) {
    return false;
  }

  /**
   * @return language associated with this object
   */
  public final Language language() {
    return ltLanguage;
  }

  /**
   * Given parts of speech as simple regex pattern, infer all possible ways a token can be inflected and build possible surface forms
   * indicated by the given POS replacement regex.
   *
   * @param node           the token to inflect
   * @param posRegex       POS tag regex of the current token
   * @param posReplacement POS tag regex for the inflected form
   */
  public List<String> inflectNode(Node node, @org.intellij.lang.annotations.Language("RegExp") String posRegex, String posReplacement) {
    // The regex must match the whole POS tag, and posReplacement may use group references. For
    // example, regex "N(.*)sg" with replacement "N$1pl" turns "N:m:sg" into "N:m:pl".
    Pattern posPattern = Pattern.compile(posRegex);
    // Different readings can synthesize the same form, and the LinkedHashSet keeps only the first
    // occurrence.
    Set<String> result = new LinkedHashSet<>(); // all unique inflected versions for the given posPattern
    for (Tree.Reading reading : tagToken(node.form()).tokenReadings()) {
      String pos = reading.pos();
      if (pos != null) {
        Matcher matcher = posPattern.matcher(pos);
        if (matcher.matches()) {
          String posTarget = matcher.replaceAll(posReplacement);
          result.addAll(synthesize(node.form(), reading.lemma(), pos, posTarget));
        }
      }
    }
    return new ArrayList<>(result);
  }

  /**
   * Call {@link Tagger#synthesize(String, String, String, String)} and drop all-uppercase forms
   * that also occur in another case.
   *
   * @param wordForm       word form to synthesize from
   * @param lemma          lemma for given wordForm
   * @param posTag         POS tag for given wordForm
   * @param posTagRequired POS tag required for the synthesized forms
   * @return all possible forms having the desired POS
   */
  public List<String> synthesize(String wordForm, String lemma, String posTag, String posTagRequired) {
    var forms = tagger.synthesize(wordForm, lemma, posTag, posTagRequired);
    // Forms ["word", "WORD"] become ["word"], while ["NATO"] stays as is because no other casing
    // exists. removeIf needs the tagger to return a mutable list. The anyMatch guard skips the
    // quadratic scan when no form is all uppercase.
    if (forms.stream().anyMatch(StringTools::isAllUppercase)) {
      forms.removeIf(word -> StringTools.isAllUppercase(word) && forms.stream().anyMatch(w -> w.equalsIgnoreCase(word) && !w.equals(word)));
    }
    return forms;
  }

  public boolean isAcceptedBySpellchecker(String word) {
    WordListWithFrequency words = hunspell.get();
    if (words != null) return words.contains(word, true);
    try {
      var rule = ltLanguage.getDefaultSpellingRule();
      // A language without a default spelling rule accepts no word.
      return rule != null && !rule.isMisspelled(word);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Compute similar words: the hunspell word list's suggestions, or an empty list without one.
   *
   * @param word word to check
   * @return list of similar words
   */
  public List<String> similarWords(String word) {
    WordListWithFrequency words = hunspell.get();
    return words == null ? List.of() : words.suggest(word);
  }

  /**
   * Compute lexical readings (like POS tag and lemma) for each of the given tokens.
   *
   * @return list of lexical readings for each token
   */
  public List<Tree.Token> tagTokens(List<String> tokens) {
    return tagger.tagTokens(tokens);
  }

  /**
   * Compute lexical readings (like POS tag and lemma) for a single token.
   *
   * @return lexical readings for the token
   */
  public @NotNull Tree.Token tagToken(@NotNull String token) {
    return tagger.tagSingleToken(token);
  }

  /**
   * @return true if the sentence (until start parameter) contains only spaces and punctuation that is usually used at sentence start.
   */
  public static boolean hasOnlyPunctuationBefore(String sentence, int start) {
    // The end index start is exclusive, so start 0 always gives true. A start past the sentence
    // length throws.
    for (int i = 0; i < start; i++) {
      if (!isIgnorableStartPunctuation(sentence.charAt(i))) return false;
    }
    return true;
  }

  private static boolean isIgnorableStartPunctuation(char c) {
    // Dashes, straight and typographic double quotes, guillemets, and any space may precede the
    // first word.
    return CharUtil.isAnyOf("-\u2013\u2014\"\u00AB\u201E\u201C\u00BB", c) || CharUtil.isAnySpace(c);
  }

  public static boolean isCapitalizedSentenceStart(Node node) {
    return isCapitalizedSentenceStart(node.tree().text(), node.startOffset());
  }

  public static boolean isCapitalizedSentenceStart(String sentence, int startOffset) {
    // The length check guards charAt when the offset is at the end of the sentence; in that case
    // the result is false.
    return hasOnlyPunctuationBefore(sentence, startOffset) && (startOffset < sentence.length()) && Character.isUpperCase(sentence.charAt(startOffset));
  }

  /**
   * See {@link CaseConversionHelper#convertCase(Match.CaseConversion, String, String, Language)}.
   */
  public static String preserveCase(String ancestor, String descendant, Language language) {
    // The parameter order is swapped on purpose: descendant is converted to follow the case
    // pattern of ancestor.
    return CaseConversionHelper.convertCase(Match.CaseConversion.PRESERVE, descendant, ancestor, language);
  }

  public static BatchTreeParser toTreesFromCloud(TreeSupport support, BatchParser<List<SentenceWithTreeDependencies.Node>> batchTextParser) {
    return new BatchTreeParser() {
      @Override
      public TreeSupport support() {
        return support;
      }

      @Override
      public TreeSource getSource() {
        return TreeSource.Cloud;
      }

      @Override
      public LinkedHashMap<String, Tree> parse(List<String> sentences) {
        // Keys are the sentence texts, so repeated sentences give one entry. The LinkedHashMap
        // keeps the iteration order of the parser's result.
        return StreamEx.of(batchTextParser.parse(sentences).entrySet())
          .mapToEntry(Map.Entry::getKey, v -> support.buildTree(v.getKey(), v.getValue()))
          .toCustomMap(LinkedHashMap::new);
      }
    };
  }

  /**
   * The tree of a sentence from the language's own rule-based parser, run on the sentence's flat
   * tree; without such a parser the flat tree itself.
   */
  public Tree parseLocally(Tree flatTree) {
    return flatTree;
  }

  /**
   * @return a parser giving the trees of {@link #parseLocally}, computed here without a server
   */
  public static BatchTreeParser toTreesLocal(TreeSupport support) {
    BatchTreeParser flat = BatchTreeParser.flat(support);
    return new BatchTreeParser() {
      @Override public TreeSupport support() { return support; }
      @Override public TreeSource getSource() { return TreeSource.Local; }
      @Override public LinkedHashMap<String, Tree> parse(List<String> sentences) {
        return EntryStream.of(flat.parse(sentences)).mapValues(support::parseLocally).toCustomMap(LinkedHashMap::new);
      }
    };
  }

  public static BatchTreeParser toTreesLocal(TreeSupport support, BatchParser<List<SentenceWithTreeDependencies.Node>> batchTextParser) {
    return new BatchTreeParser() {
      @Override
      public TreeSupport support() {
        return support;
      }

      @Override
      public TreeSource getSource() {
        return TreeSource.Local;
      }

      @Override
      public LinkedHashMap<String, Tree> parse(List<String> sentences) {
        return StreamEx.of(batchTextParser.parse(sentences).entrySet())
          .mapToEntry(Map.Entry::getKey, v -> support.buildTree(v.getKey(), v.getValue()).markLocal())
          .toCustomMap(LinkedHashMap::new);
      }
    };
  }

}
