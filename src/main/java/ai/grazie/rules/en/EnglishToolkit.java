/*
 * Provides the English language toolkit as one shared instance. The constructor fixes the full
 * rule list, and the overrides supply part-of-speech highlighting, a selectioner, a structural
 * wrapper that recognises commas and clauses, the grouped settings shown to a client, and YAML
 * rule sets. Settings are built in two steps: the published rules are first indexed by id, and
 * then each listed id is resolved through ruleSetting, so the ids here must match those of the
 * published rules.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.Setting;
import ai.grazie.rules.settings.SettingGroup;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.toolkit.PosHighlighting;
import ai.grazie.rules.toolkit.Selectioner;
import ai.grazie.rules.toolkit.StructuralWrapper;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.vale.YamlRuleSet;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.JLanguageTool;
import org.languagetool.language.English;

@SuppressWarnings("IfCanBeSwitch")
public class EnglishToolkit extends LanguageToolkit {
  /**
   * This is the only instance because the constructor is private, so callers share it instead of
   * rebuilding the rule list.
   */
  public static final EnglishToolkit INSTANCE = new EnglishToolkit();

  private EnglishToolkit() {
    // Rule sets are concatenated in this order, so the priority punctuation and grammar rules come
    // before the spelling, grammar, punctuation, semantic, typography and style rules in the
    // resulting list.
    super(Language.ENGLISH, StreamEx.<Rule>of()
      .append(PunctuationRules.priorityRules())
      .append(GrammarRules.priorityRules())
      .append(SpellingRules.rules())
      .append(GrammarRules.rules())
      .append(PunctuationRules.rules())
      .append(SemanticRules.rules())
      .append(TypographyRules.rules())
      .append(StyleRules.rules()).toList());
  }

  @Override
  public @Nullable PosHighlighting posHighlight(Node node) {
    return PosHighlighter.posHighlight(node);
  }

  @Override
  public Selectioner selectioner() {
    return new EnglishSelectioner();
  }

  @Override
  public @Nullable StructuralWrapper getStructuralWrapper() {
    // A new wrapper is created on each call. Comma-like punctuation marks boundaries, and a node
    // counts as clause-like when it matches the English clause pattern or has a VBG reading.
    return new StructuralWrapper() {
      @Override protected boolean isPunctuation(Node node) {
        return PunctuationRules.commaLike.matches(node);
      }

      @Override protected boolean isClauseLike(Node node) {
        return EnglishTreePatterns.clause.matches(node) || node.hasPos("VBG");
      }
    };
  }

  @Override public String getRuleDescriptionLinkText() {
    return "Learn more";
  }

  @Override public List<SettingGroup> getSettings(RuleClient client) {
    // Published rules are indexed by id for the ruleSetting lookups below. StreamEx toMap throws
    // if two published rules share an id.
    Map<String, Rule> map = StreamEx.of(publishedRules()).toMap(r -> r.id, Function.identity());
    // Six groups are built in a fixed order. Only the General group can hold a null entry: the
    // variant setting is left out for clients with an implicit variant, and nonNull drops it
    // before the list is made. Where a rule id is paired with an EnglishParameters value, both are
    // passed to ruleSetting.
    return List.of(
      new SettingGroup("General",
                       StreamEx.<Setting>of(
                         client.hasImplicitVariant() ? null : EnglishParameters.VARIANT,
                         ruleSetting(map, "Style.ENFORCE_CONTRACTION_USE", EnglishParameters.CONTRACTION_USE),
                         ruleSetting(map, "Style.SPELLING_OUT_NUMBERS", EnglishParameters.SPELL_OUT_NUMERALS),
                         ruleSetting(map, "Style.SPELLING_OUT_NUMBERS_SENT_START"),
                         ruleSetting(map, "Style.SPELLING_OUT_LARGE_NUMBERS"),
                         ruleSetting(map, "Style.CONDESCENDING")
                       ).nonNull().toList()),
      new SettingGroup("Punctuation",
                       ruleSetting(map, "Style.SERIAL_COMMA", EnglishParameters.SERIAL_COMMA),
                       ruleSetting(map, "Punctuation.HYPHEN_TO_DASH", EnglishParameters.DASH_STYLE),
                       ruleSetting(map, "Punctuation.HYPHEN_IN_RANGES"),
                       ruleSetting(map, "Punctuation.QUOTE_PUNCTUATION"),
                       ruleSetting(map, "Style.EXCLAMATION_MARK"),
                       ruleSetting(map, "Style.EXPRESSIVE_PUNCTUATION"),
                       ruleSetting(map, "Style.SMILEY_OR_EMOJI_USE")),
      new SettingGroup("Typography",
                       ruleSetting(map, "Style.NON_BREAKING_SPACES", EnglishParameters.SPACES_IN_NAME_INITIALS),
                       ruleSetting(map, "Spelling.MISSING_DIACRITICS"),
                       ruleSetting(map, "Typography.SMART_APOSTROPHE"),
                       ruleSetting(map, "Typography.NUMBERS_WITH_UNITS"),
                       ruleSetting(map, "Typography.NUMBER_FORMATTING", EnglishParameters.NUMBER_FORMATTING)
      ),
      new SettingGroup("Readability",
                       ruleSetting(map, "Style.LESS_READABLE_PASSIVE"),
                       ruleSetting(map, "Style.PASSIVE_VOICE"),
                       ruleSetting(map, "Style.VERY_ABUSE"),
                       ruleSetting(map, "Style.TAUTOLOGY"),
                       ruleSetting(map, "Style.REDUNDANT_OF"),
                       ruleSetting(map, "Style.OF_CHAIN"),
                       ruleSetting(map, "Style.SIMPLICITY"),
                       ruleSetting(map, "Style.WORDINESS"),
                       ruleSetting(map, "Style.REDUCIBLE_RELATIVE_CLAUSE"),
                       ruleSetting(map, "Style.FAULTY_PARALLELISM")
      ),
      new SettingGroup("Formality",
                       ruleSetting(map, "Style.COLLOQUIAL_SPEECH"),
                       ruleSetting(map, "Style.INFORMAL_SHORT_FORMS"),
                       ruleSetting(map, "Style.LOOKS_LIKE"),
                       ruleSetting(map, "Style.SUBJECT_PRONOUNS"),
                       ruleSetting(map, "Style.OR_SUBJECT_AGREEMENT"),
                       ruleSetting(map, "Style.SPELL_OUT_AND_SYMBOLS"),
                       ruleSetting(map, "Style.PRONOUN_FIRST_PERSON_SG"),
                       ruleSetting(map, "Style.PRONOUN_FIRST_PERSON_PL"),
                       ruleSetting(map, "Style.PRONOUN_SECOND_PERSON")),
      new SettingGroup("Inclusivity",
                       ruleSetting(map, "Style.PRONOUN_GENDER_BIAS"),
                       ruleSetting(map, "Style.NOUN_VERB_GENDER_BIAS"),
                       ruleSetting(map, "Style.HONORIFIC"),
                       ruleSetting(map, "Style.DISCRIMINATORY_LANGUAGE"),
                       ruleSetting(map, "Style.NONVIOLENT_LANGUAGE")
      )
    );
  }

  @Override public List<YamlRuleSet> publishedYamlRules(@Nullable JLanguageTool tool) {
    // A null tool is accepted and passed on to YamlRules, but a tool for any language other than
    // English is rejected. A new YamlRules is built on each call.
    if (tool != null && !(tool.getLanguage() instanceof English)) throw new IllegalArgumentException("Expected English, but got " + tool.getLanguage());
    return new YamlRules(tool).rules;
  }
}
