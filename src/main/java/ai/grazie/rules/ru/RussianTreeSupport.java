/*
 * Russian specialization of TreeSupport. Each tree built by the base class is passed through
 * RussianTreeDisambiguator. The tagger adds readings for the ё-spelling of flagged tokens.
 * Inflection and synthesis results are filtered to drop forms that should not be suggested. It
 * also gives the base class a fixed cloud model name, parser options, crazy-parse detector,
 * guillemet quoting and the quote set shared with RussianTreePatterns.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;
import org.languagetool.tools.StringTools;

public class RussianTreeSupport extends TreeSupport {
  /**
   * These patterns are used by synthesize. A candidate matching an "old" pattern is removed unless
   * the input word matches that pattern itself, so a variant spelling is offered only when the
   * user already wrote one.
   */
  private static final Pattern oldNounForm = Pattern.compile(".+[нтр]ь[яеюи][хм]?|.+[оё]ю|.+иею");
  private static final Pattern newNounForm = Pattern.compile(".+[нтр]ие|.*а|.+(ий|ия[мх]?|.+мья|ией|ию)");
  private static final Pattern oldAdjForm = Pattern.compile(".+[ое]ю");
  private static final Pattern oldPronounForm = Pattern.compile(".+оею");

  public RussianTreeSupport(Language language) {
    super(language);
    assert language.getShortCode().equals("ru");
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
  public Tree buildTree(String sentence, List<SentenceWithTreeDependencies.Node> conllu) {
    Tree tree = super.buildTree(sentence, conllu);
    // Every tree returned here has passed through disambiguation, so callers never see the raw
    // parse.
    return new RussianTreeDisambiguator(tree).disambiguateByTree();
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return RussianCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String word) {
    return "«" + word + "»";
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    // Only the tag decides: a node tagged as a proper name (NN:Name:) is not truly lower-case, and
    // the text's casing is not inspected.
    return !node.hasPos("NN:Name:.*");
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  static LTTagger createTagger(Language language) {
    return new LTTagger(language) {
      @Override
      public List<Tree.Reading> toReadings(AnalyzedTokenReadings token) {
        List<Tree.Reading> normal = super.toReadings(token);
        if (token.getChunkTags().stream().anyMatch(t -> t.getChunkTag().equals("MayMissingYO"))) {
          // also add the readings of the form with the first 'е' replaced by 'ё'
          String form = token.getToken();
          // Only the first 'е' is replaced, e.g. "все" at index 2 gives "всё"; a token without 'е'
          // keeps just its normal readings.
          int i = form.indexOf('е');
          if (i >= 0) {
            String withYo = form.substring(0, i) + 'ё' + form.substring(i + 1);
            try {
              List<AnalyzedTokenReadings> tagged = language.getTagger().tag(List.of(withYo));
              // If tagging the ё-form does not yield exactly one token, the original readings are
              // returned unchanged.
              if (tagged.size() != 1) return normal;
              return StreamEx.of(normal).append(super.toReadings(tagged.get(0))).toList();
            } catch (IOException e) {
              // toReadings cannot declare IOException, so a tagger failure is rethrown unchecked.
              throw new RuntimeException(e);
            }
          }
        }
        return normal;
      }
    };
  }

  @Override
  public List<String> inflectNode(Node node, String targetPos, String synthOrigin) {
    List<String> result = super.inflectNode(node, targetPos, synthOrigin);
    // Applies to the lemmas он, она, оно and они.
    if (node.hasLemma("он[оаи]?")) {
      return chooseImNim(node, result);
    }
    return result;
  }

  private static final Set<String> optionalNPronouns = Set.of("его", "ему", "ее", "её", "ей", "ею", "их", "им", "ими");

  /**
   * With a preposition (a case dependent), the plain forms are dropped, e.g. "его" is removed and
   * "него" kept. Without one, н-prefixed variants are dropped: "него" starts with "н" and "его" is
   * in the set, so it is removed and "его" kept.
   */
  static List<String> chooseImNim(Node pronoun, List<String> suggestions) {
    if (pronoun.hasDependent("case")) {
      return suggestions.stream()
        .filter(s -> !optionalNPronouns.contains(s))
        .toList();
    } else {
      return suggestions.stream()
        .filter(s -> !s.startsWith("н") || !optionalNPronouns.contains(s.substring(1)))
        .toList();
    }
  }

  @Override
  public List<String> synthesize(String word, String lemma, String posRegex, String posReplacement) {
    // The list from super.synthesize is pruned in place by the removals below.
    List<String> result = super.synthesize(word, lemma, posRegex, posReplacement);
    if (posReplacement.contains("PL")) {
      result.remove("молодёжи");
      result.remove("молодежи");
      result.remove("голоды");
    }
    if (posReplacement.contains("R")) {
      result.remove("ей");
      result.remove("ней");
    }
    result.remove("самоё");
    result.remove("нидерланд");
    // "любови" is kept only when the input word starts with an uppercase letter.
    if (!StringTools.startsWithUppercase(word)) {
      result.remove("любови");
    }
    if (posReplacement.contains("ADJ:Short:PL")) {
      result.removeIf(s -> s.matches(".*нны"));
    }
    if (word.toLowerCase(Locale.ROOT).equals(word)) {
      result.remove("друзь");
    }
    // Example: the lemma "знание" matches newNounForm via ".+[нтр]ие". The input "знания" has no
    // "ь", so it does not match oldNounForm. The candidate "знанья" matches ".+[нтр]ь[яеюи][хм]?"
    // and is therefore removed.
    if (posReplacement.startsWith("NN:") && newNounForm.matcher(lemma).matches() && !oldNounForm.matcher(word).matches()) {
      result.removeIf(s -> oldNounForm.matcher(s).matches());
    }
    // The same rule applies to participles and positive adjectives: a candidate such as "новою" is
    // dropped unless the input itself ends in "ою" or "ею".
    if ((posReplacement.startsWith("PT:") || posReplacement.startsWith("ADJ:Posit")) && !oldAdjForm.matcher(word).matches()) {
      result.removeIf(s -> oldAdjForm.matcher(s).matches());
    }
    if (posReplacement.startsWith("ADJ:MPR:") && !oldPronounForm.matcher(word).matches()) {
      result.removeIf(s -> oldPronounForm.matcher(s).matches());
    }
    return result;
  }

  @Override
  public Quotes getAllQuotes() {
    // Returning the same instance keeps quote handling here consistent with the patterns in
    // RussianTreePatterns.
    return RussianTreePatterns.quotes;
  }
}
