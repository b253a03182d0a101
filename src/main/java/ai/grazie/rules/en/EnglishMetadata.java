package ai.grazie.rules.en;

/**
 * Ids of the English document metadata keys, see {@link ai.grazie.rules.document.Metadata.Key}.
 */
enum EnglishMetadata {
  missingDot,
  serialComma
}
