/*
 * Assembles the Ukrainian language toolkit as one shared instance. The constructor concatenates
 * the rule lists of the Ukrainian rule classes, priority punctuation rules first, and passes the
 * combined list to the base toolkit. The overrides supply language-specific pieces: no
 * part-of-speech highlighting, a plain selectioner, the Ukrainian label for description links, and
 * two setting groups whose rules are looked up by id among the published rules.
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

  /**
   * Private, so INSTANCE is the only toolkit; the append calls fix the order of the final rule
   * list.
   */
  private UkrainianToolkit() {
    super(Language.UKRAINIAN, StreamEx.<Rule>of()
      .append(PunctuationRules.priorityRules())
      .append(SpellingRules.rules())
      .append(GrammarRules.rules())
      .append(PunctuationRules.rules())
      .append(SemanticRules.rules())
      .append(TypographyRules.rules())
      .append(StyleRules.rules())
      .toList());
  }

  @Override
  public @Nullable PosHighlighting posHighlight(Node node) {
    // Returning null means Ukrainian nodes get no part-of-speech highlighting.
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
    // Indexes published rules by id; StreamEx toMap throws IllegalStateException if two rules
    // share an id.
    Map<String, Rule> map = StreamEx.of(publishedRules()).toMap(r -> r.id, Function.identity());
    // Each id named below must be found in that map, so renaming a rule id means updating it here
    // too.
    return List.of(
      new SettingGroup("Пунктуація",
        ruleSetting(map, "Punctuation.HYPHEN_TO_DASH"),
        ruleSetting(map, "Style.EXCLAMATION_MARK"),
        ruleSetting(map, "Style.EXPRESSIVE_PUNCTUATION"),
        ruleSetting(map, "Style.SMILEY_OR_EMOJI_USE")
      ),
      new SettingGroup("Читабельність",
        ruleSetting(map, "Style.PLEONASM")
      )
    );
  }

}
