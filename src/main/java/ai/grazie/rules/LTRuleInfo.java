package ai.grazie.rules;

import ai.grazie.rules.tree.Parameter;

import java.util.Map;

/**
 * A LanguageTool rule that a rule of this engine covers, with the parameter values under which it
 * does, e.g. LanguageTool's "SERIAL_COMMA_ON" when the serial comma parameter is "always".
 */
public record LTRuleInfo(String id, Map<Parameter, String> parameters) {
  public LTRuleInfo(String id, Parameter parameter, String valueId) {
    this(id, Map.of(parameter, valueId));
  }
}
