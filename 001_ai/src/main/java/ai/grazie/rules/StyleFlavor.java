package ai.grazie.rules;

/**
 * The kind of style concern a style rule addresses, used to group style rules.
 */
public enum StyleFlavor {
  Formality, Readability, Inclusivity, Tone
}
