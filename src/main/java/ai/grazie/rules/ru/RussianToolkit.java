/*
 * Assembles the Russian LanguageToolkit as a single instance. It fixes the order of the rule
 * groups, maps POS tags to highlighting categories and classifies nodes for structural wrapping
 * through RussianTreePatterns. It also exposes four published rules, looked up by id, as one
 * punctuation settings group.
 */
package ai.grazie.rules.ru;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.SettingGroup;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.toolkit.PosHighlighting;
import ai.grazie.rules.toolkit.Selectioner;
import ai.grazie.rules.toolkit.StructuralWrapper;
import ai.grazie.rules.tree.Node;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class RussianToolkit extends LanguageToolkit {
  public static final RussianToolkit INSTANCE = new RussianToolkit();

  /**
   * Starting from an empty Rule array lets every group be added through append, so the list keeps
   * exactly this order, from the highest-priority punctuation rules down to the style rules.
   */
  private RussianToolkit() {
    super(Language.RUSSIAN,
        StreamEx.of(new Rule[0])
            .append(PunctuationRules.highestPriorityRules())
            .append(SpellingRules.rules())
            .append(GrammarRules.priorityRules())
            .append(PunctuationRules.priorityRules())
            .append(GrammarRules.rules())
            .append(SemanticRules.rules())
            .append(PunctuationRules.rules())
            .append(TypographyRules.rules())
            .append(StyleRules.rules())
            .toList());
  }

  @Override
  @Nullable
  public PosHighlighting posHighlight(Node node) {
    // Checks run in order and the first matching tag wins. Both verb tags and the participle tags
    // matched by D?PT (PT or DPT) map to VERB, and any tag not listed returns null.
    if (node.hasPos("VB:.*")) return PosHighlighting.VERB;
    if (node.hasPos("D?PT.*")) return PosHighlighting.VERB;
    if (node.hasPos("ADV")) return PosHighlighting.ADVERB;
    if (node.hasPos("ADJ:.*")) return PosHighlighting.ADJECTIVE;
    if (node.hasPos("NN:.*")) return PosHighlighting.NOUN;
    if (node.hasPos("CONJ")) return PosHighlighting.CONJUNCTION;
    return null;
  }

  @Override
  public Selectioner selectioner() {
    return new Selectioner();
  }

  @Override
  @Nullable
  public StructuralWrapper getStructuralWrapper() {
    return new StructuralWrapper() {
      @Override
      protected boolean isPunctuation(Node node) {
        return RussianTreePatterns.commaOrStronger.matches(node);
      }

      @Override
      protected boolean isClauseLike(Node node) {
        return RussianTreePatterns.clause.matches(node);
      }
    };
  }

  @Override
  public String getRuleDescriptionLinkText() {
    return "Подробнее";
  }

  @Override
  public List<SettingGroup> getSettings(RuleClient client) {
    // StreamEx toMap throws on a duplicate key, so every published rule must have a distinct id.
    Map<String, Rule> map = StreamEx.of(publishedRules()).toMap(r -> r.id, Function.identity());
    return List.of(
      new SettingGroup(
        "Пунктуация",
        ruleSetting(map, "Typography.HYPHEN_TO_DASH"),
        ruleSetting(map, "Style.EXCLAMATION_MARK"),
        ruleSetting(map, "Style.EXPRESSIVE_PUNCTUATION"),
        ruleSetting(map, "Style.SMILEY_OR_EMOJI_USE")
      )
    );
  }
}
