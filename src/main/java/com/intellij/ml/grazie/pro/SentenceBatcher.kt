package com.intellij.ml.grazie.pro

object SentenceBatcher {
  /**
   * Parses sentences in one batch.
   */
  interface AsyncBatchParser<T> {
    /**
     * Each distinct sentence once, in the order given, with its result or null if it could not be parsed.
     */
    suspend fun parseAsync(sentences: List<String>): LinkedHashMap<String, T?>
  }
}
