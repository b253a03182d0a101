package ai.grazie.rules.tree;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.Setting;
import ai.grazie.rules.settings.TextStyle;

import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A language setting rules depend on (e.g. a spelling variant). Its value for a tree is in {@link Tree#parameterValues},
 * and reading it is recorded in {@link AccessedParameters}.
 */
public class Parameter implements Setting {
  private final Language language;
  private final String id;
  private final String displayName;
  private final List<Setting.Value> values;

  public Parameter(Language language, String id, String displayName, List<Setting.Value> values) {
    this.language = language;
    this.id = id;
    this.displayName = displayName;
    this.values = values;
  }

  public Language language() {
    return language;
  }

  public String id() {
    return id;
  }

  @Override
  public String displayName() {
    return displayName;
  }

  public List<Setting.Value> possibleValues(RuleClient client) {
    return values;
  }

  /**
   * @return the value the style sets, or else the first possible value
   */
  public @NotNull Setting.Value defaultValue(TextStyle style, RuleClient client) {
    String valueId = style.paramValues().get(id);
    List<Setting.Value> possible = possibleValues(client);
    return possible.stream().filter(v -> v.id().equals(valueId)).findFirst().orElse(possible.get(0));
  }

  /**
   * @return the id of this parameter's value in the tree; a tree without a value for it has the first possible value
   */
  public String getValue(Tree tree) {
    String value = tree.parameterValues.getValueId(this);
    return value != null ? value : values.get(0).id();
  }

  public Setting.Value getValueObject(Tree tree) {
    String id = getValue(tree);
    return values.stream().filter(v -> v.id().equals(id)).findFirst().orElseThrow(() -> new IllegalStateException("Unknown value " + id + " of " + this.id));
  }

  /**
   * @return a pattern matching nodes of trees where this parameter's value id matches the regex
   */
  public NodePattern withValue(@org.intellij.lang.annotations.Language("RegExp") String valueIdRegex) {
    Pattern pattern = Pattern.compile(valueIdRegex);
    return NodePattern.N.and(node -> pattern.matcher(getValue(node.tree())).matches());
  }

  /**
   * @return the action suggesting to set this parameter to the given value for the tree's text
   */
  public ActionSuggestion.ChangeParameter changeTo(Tree tree, String valueId) {
    return new ActionSuggestion.ChangeParameter(this, valueId);
  }

  @Override
  public String toString() {
    return id;
  }
}
