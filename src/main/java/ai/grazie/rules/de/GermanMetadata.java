package ai.grazie.rules.de;

/**
 * The kinds of metadata German document rules note about sentences.
 */
enum GermanMetadata {
  /**
   * Digraph replacements left open until the whole document shows whether it uses "ß".
   */
  postponedDigraphs
}
