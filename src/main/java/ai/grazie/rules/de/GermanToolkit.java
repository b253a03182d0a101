/*
 * Registers the German rule set with LanguageToolkit and builds the German settings groups shown
 * to a client. The constructor concatenates the rule lists of the rule classes into one list.
 * getSettings indexes the published rules by id, then wraps selected rule ids in named groups with
 * German headings. The general group holding the variant parameter is left out when the client has
 * an implicit variant. Part-of-speech highlighting is turned off, and each call to selectioner
 * returns a fresh default Selectioner.
 */
package ai.grazie.rules.de;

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

public class GermanToolkit extends LanguageToolkit {
  public static final GermanToolkit INSTANCE = new GermanToolkit();

  private GermanToolkit() {
    //noinspection RedundantCast
    super(Language.GERMAN, ((StreamEx<Rule>) StreamEx.<Rule>of().append(PunctuationRules.priorityRules())
      .append(SpellingRules.rules())
      .append(GrammarRules.rules())
      .append(PunctuationRules.rules())
      .append(SemanticRules.rules())
      .append(TypographyRules.rules())
      .append(StyleRules.rules())).toList());
  }

  @Override
  public @Nullable PosHighlighting posHighlight(Node node) {
    // German offers no part-of-speech highlighting, so callers always receive null here.
    return null;
  }

  @Override
  public Selectioner selectioner() {
    return new Selectioner();
  }

  @Override
  public String getRuleDescriptionLinkText() {
    return "Mehr";
  }

  @Override
  public List<SettingGroup> getSettings(RuleClient client) {
    // StreamEx toMap throws if two published rules share an id, so rule ids must be unique.
    Map<String, Rule> map = StreamEx.of(publishedRules()).toMap(r -> r.id, Function.identity());

    // The variant group becomes null when the variant is implicit, and nonNull drops it, so that
    // client sees five groups instead of six.
    return StreamEx.<SettingGroup>of(
        client.hasImplicitVariant() ? null : new SettingGroup("Allgemein", GermanParameters.VARIANT),
        new SettingGroup("Zeichensetzung",
          ruleSetting(map, "Punctuation.HYPHEN_TO_DASH"),
          ruleSetting(map, "Style.EXCLAMATION_MARK"),
          ruleSetting(map, "Style.EXPRESSIVE_PUNCTUATION"),
          ruleSetting(map, "Style.SMILEY_OR_EMOJI_USE")),
        new SettingGroup("Typografie",
          ruleSetting(map, "Typography.NUMBERS_WITH_UNITS")),
        new SettingGroup("Inklusive Sprache",
          ruleSetting(map, "Style.GENDERN_STYLE", GermanParameters.GENDERN_STYLE),
          ruleSetting(map, "Style.GROUP_DESCRIPTIONS"),
          ruleSetting(map, "Style.DISCRIMINATORY_LANGUAGE"),
          ruleSetting(map, "Style.IMPERSONAL_PRONOUNS"),
          ruleSetting(map, "Style.MAN_CLAUSES")),
        new SettingGroup("Formelle Sprache",
          ruleSetting(map, "Style.COLLOQUIAL_SPEECH"),
          ruleSetting(map, "Style.VERB_FORMATION_COLLOQUIALISMS"),
          ruleSetting(map, "Style.CONTRACTIONS"),
          ruleSetting(map, "Semantics.TENSE_ADVERBIAL_MISMATCH")),
        new SettingGroup("Verständlichkeit",
          ruleSetting(map, "Style.PASSIVE_VOICE"),
          ruleSetting(map, "Style.SEHR_RULE"))
        )
      .nonNull()
      .toList();
  }
}
