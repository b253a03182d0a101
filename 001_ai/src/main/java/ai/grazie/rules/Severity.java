package ai.grazie.rules;

/**
 * How serious a rule's match is: a grammar error, or a style issue that is merely suggested or
 * warned about.
 */
public enum Severity {
  GRAMMAR_ERROR, STYLE_SUGGESTION, STYLE_WARNING
}
