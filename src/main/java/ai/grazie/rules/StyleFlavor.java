package ai.grazie.rules;

/**
 * The aspect of style a style rule is about.
 */
public enum StyleFlavor {
  Formality, Readability, Inclusivity, Tone
}
