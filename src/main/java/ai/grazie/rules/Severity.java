package ai.grazie.rules;

/**
 * How serious a rule's problems are.
 */
public enum Severity {
  GRAMMAR_ERROR, STYLE_SUGGESTION, STYLE_WARNING
}
