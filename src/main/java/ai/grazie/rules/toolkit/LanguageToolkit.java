package ai.grazie.rules.toolkit;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.langs.utils.NamesKt;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.RuleSetting;
import ai.grazie.rules.settings.SettingGroup;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Parameter;
import ai.grazie.rules.vale.YamlRuleSet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.JLanguageTool;

public abstract class LanguageToolkit {
  private final Language language;
  private volatile List<Rule> publishedRules;

  protected LanguageToolkit(Language language, List<Rule> publishedRules) {
    this.language = language;
    // The given rules are mutated in place, and the list is stored as passed rather than copied.
    for (Rule rule : publishedRules) {
      rule.setLanguage(language);
    }
    this.publishedRules = publishedRules;
  }

  /** The rules are made by {@link #createRules} when first asked for. */
  protected LanguageToolkit(Language language) {
    this.language = language;
  }

  protected List<Rule> createRules() {
    return List.of();
  }

  public Language language() { return language; }

  /** The constructor or the first call sets the language of all these rules via {@link Rule#setLanguage}. */
  public List<Rule> publishedRules() {
    if (publishedRules == null) {
      synchronized (this) {
        if (publishedRules == null) {
          List<Rule> rules = createRules();
          for (Rule rule : rules) {
            rule.setLanguage(language);
          }
          publishedRules = rules;
        }
      }
    }
    return publishedRules;
  }

  public List<YamlRuleSet> publishedYamlRules(@Nullable("If null, some rules (capitalization and sequence) won't be loaded") JLanguageTool tool) {
    // By default there are no YAML rules, whatever tool is passed.
    return List.of();
  }

  /**
   * Creates a highlighting for the semantically-important terminals in the given base phrase.
   */
  @Nullable
  abstract public PosHighlighting posHighlight(Node basePhrase);

  abstract public Selectioner selectioner();

  /** @return A structural wrapper specific to this toolkit's language, or null if not supported. */
  @Nullable public StructuralWrapper getStructuralWrapper() { return null; }

  /** Includes all rules enabled by default for {@link RuleClient#Web}, considering the default style. */
  public List<Rule.SingleSentenceRule> webRules() {
    return webRules(TextStyle.Unspecified);
  }

  /** Includes all rules enabled by default for {@link RuleClient#Web}, considering the given style. */
  public List<Rule.SingleSentenceRule> webRules(TextStyle style) {
    // Only SingleSentenceRule instances are considered, so other rule kinds never appear here.
    return StreamEx.of(publishedRules()).select(Rule.SingleSentenceRule.class)
                   .filter(r -> r.isRuleEnabledByDefault(style, RuleClient.Web))
                   .toList();
  }

  public abstract String getRuleDescriptionLinkText();

  protected static RuleSetting ruleSetting(Map<String, Rule> map, String id, Parameter... parameters) {
    // An unknown id makes map.get return null, and that null is what RuleSetting receives.
    return new RuleSetting(map.get(id), parameters);
  }

  public List<SettingGroup> getSettings(RuleClient client) { return List.of(); }

  public List<Parameter> allParameters(RuleClient client) {
    // Each setting is followed by the sub-settings of a RuleSetting, one level deep. Only
    // Parameter instances are kept.
    return StreamEx.of(getSettings(client))
      .flatCollection(SettingGroup::settings)
      .flatMap(s -> StreamEx.of(s).append(s instanceof RuleSetting rs ? rs.getSubSettings() : List.of()))
      .select(Parameter.class)
      .toList();
  }

  private static final Map<Language, LanguageToolkit> instances = new ConcurrentHashMap<>();

  public static LanguageToolkit forLanguage(Language language) {
    // One toolkit is cached per language. If the lookup throws, nothing is stored, so a later call
    // retries.
    return instances.computeIfAbsent(language, __ -> {
      String code = language.getIso().toString();
      // For example, ISO code "de" with English name "German" gives
      // ai.grazie.rules.de.GermanToolkit, which must expose a public static INSTANCE field.
      String className = "ai.grazie.rules." + code + "." + NamesKt.getEnglishName(language) + "Toolkit";
      try {
        return (LanguageToolkit)Class.forName(className).getField("INSTANCE").get(null);
      }
      catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
        throw new RuntimeException(e);
      }
    });
  }
}
