package ai.grazie.rules.settings;

import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.Parameter;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A rule's switch, with the parameters that only matter while the rule is on.
 */
public class RuleSetting implements Setting {
  public final Rule rule;
  private final List<Parameter> subSettings;

  public RuleSetting(Rule rule, Parameter... subSettings) {
    this.rule = rule;
    this.subSettings = List.of(subSettings);
  }

  public List<Parameter> getSubSettings() {
    return subSettings;
  }

  /**
   * A rule with a single parameter is shown as that parameter's choice, its switch labelled with
   * the parameter's name.
   */
  @Nullable
  public Parameter headerParameter() {
    return subSettings.size() == 1 ? subSettings.get(0) : null;
  }

  @Override
  public String displayName() {
    return rule.displayName;
  }

  /** Equal for the same rule and parameters, as each call of a toolkit's getSettings makes new ones. */
  @Override
  public boolean equals(Object o) {
    return o instanceof RuleSetting that && Objects.equals(rule, that.rule) && subSettings.equals(that.subSettings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rule, subSettings);
  }

  @Override
  public String toString() {
    return rule.id;
  }
}
