package com.intellij.ml.grazie.pro.utils

import ai.grazie.nlp.langs.Language

/**
 * Parses sentences of a language, keeping the results of the most recently parsed ones, so that a sentence checked
 * again is parsed once.
 */
abstract class SentenceCacher<T>(val language: Language) {
  private val cache = object : LinkedHashMap<String, T>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, T>?): Boolean = size > MAX_CACHED
  }

  /**
   * The results by sentence; a sentence without a result is left out.
   */
  abstract suspend fun parse(sentences: List<String>): Map<String, T>

  /**
   * Parses only the sentences not in the cache; a sentence without a result maps to null.
   */
  suspend fun parseWithCache(sentences: List<String>): Map<String, T?> {
    val result = LinkedHashMap<String, T?>()
    val missing = ArrayList<String>()
    synchronized(cache) {
      for (sentence in sentences.distinct()) {
        val cached = cache[sentence]
        if (cached != null) result[sentence] = cached else missing.add(sentence)
      }
    }
    if (missing.isNotEmpty()) {
      val parsed = parse(missing)
      synchronized(cache) { cache.putAll(parsed) }
      for (sentence in missing) result[sentence] = parsed[sentence]
    }
    return result
  }

  private companion object {
    const val MAX_CACHED = 1000
  }
}
