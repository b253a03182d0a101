package ai.grazie.rules.vale;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.languagetool.tools.StringTools;

/**
 * The rules read from one bundled YAML file, presented to the user as one rule. The message suffix
 * is appended to each match's message and names the style guide the rules come from.
 */
public record YamlRuleSet(
  String globalId,
  String displayName,
  String description,
  List<YamlBasedRule> rules,
  String messageSuffix
) {
  public YamlRuleSet withPresentableName(String displayName) {
    return new YamlRuleSet(globalId, displayName, description, rules, messageSuffix);
  }

  /**
   * For ISO "en" this gives "Bundled.Yaml.En.", the prefix the IDE gives the ids of bundled YAML
   * rules.
   */
  @NotNull
  public static String globalIdPrefix(String langCode) {
    return "Bundled.Yaml." + StringTools.uppercaseFirstChar(langCode) + ".";
  }
}
