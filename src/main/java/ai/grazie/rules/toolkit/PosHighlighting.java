package ai.grazie.rules.toolkit;

/**
 * The part of speech a semantically important word is highlighted as.
 */
public enum PosHighlighting {
  VERB, NOUN, ADJECTIVE, ADVERB, CONJUNCTION
}
