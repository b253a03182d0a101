/*
 * Supplies the Ukrainian language toolkit as one shared instance. It builds the rule list from
 * several rule families in a fixed order, offers a plain selectioner and no part-of-speech
 * highlighting, and builds the settings groups for a client from the published rules, looked up by
 * id. The style group is added only when the client supports metadata-based document analysis.
 */
package ai.grazie.rules.uk;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.SettingGroup;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.toolkit.PosHighlighting;
import ai.grazie.rules.toolkit.Selectioner;
import ai.grazie.rules.tree.Node;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class UkrainianToolkit extends LanguageToolkit {
  public static final UkrainianToolkit INSTANCE = new UkrainianToolkit();

  private UkrainianToolkit() {
    super(Language.UKRAINIAN);
  }

  @Override
  protected List<Rule> createRules() {
    // Priority punctuation rules come first, ahead of spelling, grammar and the remaining
    // punctuation rules. The order of the returned list follows these append calls.
    return StreamEx.<Rule>of()
        .append(PunctuationRules.priorityRules())
        .append(SpellingRules.rules())
        .append(GrammarRules.rules())
        .append(PunctuationRules.rules())
        .append(SemanticRules.rules())
        .append(TypographyRules.rules())
        .append(StyleRules.rules())
        .toList();
  }

  @Override
  public @Nullable PosHighlighting posHighlight(Node leaf) {
    // No part-of-speech highlighting is offered for Ukrainian.
    return null;
  }

  @Override
  public Selectioner selectioner() {
    return new Selectioner();
  }

  @Override
  public String getRuleDescriptionLinkText() {
    return "Детальніше";
  }

  @Override
  public List<SettingGroup> getSettings(RuleClient client) {
    // Indexes the published rules by id so each setting below can be found by name. StreamEx toMap
    // fails if two rules share an id.
    Map<String, Rule> map = StreamEx.of(publishedRules()).toMap(r -> r.id, Function.identity());
    // The last group is null when the client lacks metadata support, and nonNull drops it, so the
    // result holds either two or three groups.
    return StreamEx.of(
        new SettingGroup(
            "Пунктуація",
            ruleSetting(map, "Typography.HYPHEN_TO_DASH"),
            ruleSetting(map, "Style.EXCLAMATION_MARK"),
            ruleSetting(map, "Style.EXPRESSIVE_PUNCTUATION"),
            ruleSetting(map, "Style.SMILEY_OR_EMOJI_USE")
        ),

        new SettingGroup(
            "Читабельність",
            ruleSetting(map, "Style.PLEONASM")
        ),

        client.supportsMetadataBasedDocumentAnalysis() ? new SettingGroup("Стиль", ruleSetting(map, "Style.SENTENCE_CAPITALIZATION")) : null
    ).nonNull().toList();
  }
}
