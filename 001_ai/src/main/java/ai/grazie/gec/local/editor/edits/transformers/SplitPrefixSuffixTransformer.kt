/*
 * Splits a glued token into two parts at a known suffix or prefix, accepting a split only when the
 * vocabulary recognizes the other part as an English word. Suffixes are tried first and prefixes
 * only when no suffix split applies. The affix sets are scanned in insertion order, so the first
 * listed affix that leaves a valid word wins.
 */
package ai.grazie.gec.local.editor.edits.transformers

import ai.grazie.nlp.utils.words.EnglishVocabulary

class SplitPrefixSuffixTransformer(private val vocabulary: EnglishVocabulary) {
  /**
   * Returns the token alone when neither split applies.
   */
  fun transform(token: String, symbol: String): List<String> {
    val splitWithPostfix = applySuffix(token)
    val split = if(splitWithPostfix.count() == 1) { applyPrefix(token) } else splitWithPostfix
    if (split.count() == 1) return split
    // A non-empty symbol goes between the two parts: transform("selfmade", "-") gives ["self",
    // "-", "made"] if "self" is a word, while an empty symbol gives ["self", "made"].
    return split.takeIf { symbol.isNotEmpty() }?.let { listOf(it.first(), symbol) + it.drop(1)} ?: split
  }

  companion object {
    /**
     * The union keeps first-occurrence order (question words, prefixes, likePrefix), so entries
     * listed twice, such as "a", are tried at their earlier position. Lazy delegation lets this
     * set read sets declared below it only after they exist.
     */
    private val prefixesLikeSplits: Set<String> by lazy {
      questionWords + prefixes + likePrefix
    }

    private val questionWords: Set<String> by lazy { setOf("what", "which", "who", "where", "why", "when", "how", "whose") }

    private val prefixes: Set<String> by lazy {
      setOf(
        "a",
        "an",
        "ante",
        "auto",
        "circum", 
        "co",
        "com",
        "con",
        "contra",
        "contro",
        "de",
        "dis",
        "down", // most likely down- prefix
        "e",
        "en",
        "ex",
        "extra", 
        "hetero", 
        "homo",
        "homeo",
        "hyper", 
        "il",
        "im", 
        "in",
        "ir",
        "inter",
        "intra", 
        "intro", 
        "macro", 
        "mini", 
        "mid", 
        "mono", 
        "multi", 
        "no",
        "non",
        "omni", 
        "post",
        "post",
        "pre", 
        "pro", 
        "re",
        "semi",
        "sub", 
        "sym", 
        "syn",
        "t", // mostly t-shirt
        "tele", 
        "trans", 
        "tri",
        "un", 
        "uni", 
        "up",
        "upon",
      )
    }

    private val likePrefix: Set<String> by lazy { setOf("some", "any", "each", "every", "may", "even", "by", "for", "like", "near", "next", "never", "of", "on", "out", "over", "past", "per", "round", "under", "above", "below", "cross", "self", "part", "side", "time", "audio", "video", "radio", "train", "car", "mass", "easy", "hard", "low", "high", "top", "bottom", "old", "new", "open", "close", "long", "short", "fast", "slow", "great", "well", "full", "ultra", "counter", "huge", "dream", "air", "water", "ice", "waste", "eye", "a", "an", "the", "so") }

    private val suffixesLikeSplits: Set<String> by lazy { setOf("made", "free", "friendly", "traditional", "style", "time", "body", "fit", "star", "mail", "how", "hows", "new", "page", "out", "up", "ups", "way", "own", "across", "year", "day", "month", "hour", "minute", "called", "minded", "looking", "going", "speaking", "building", "threatening", "scoring", "one",
      "two",
      "three",
      "four",
      "five",
      "six",
      "seven",
      "eight",
      "nine",
      "is", "are", "a", "an", "the",
      "to", "of", "in", "with", "and", "or") }
  }

  private fun applySuffix(token: String): List<String> =
    suffixesLikeSplits.firstNotNullOfOrNull {

      // Matching ignores case, but both parts are cut from the original token, so its casing is
      // kept.
      if(token.lowercase().endsWith(it) && vocabulary.isEnglishWord(token.take(token.length - it.length)))
        listOf(token.take(token.length - it.length), token.takeLast(it.length)) else null
    } ?: listOf(token)

  private fun applyPrefix(token: String): List<String> =
    prefixesLikeSplits.firstNotNullOfOrNull {
      // This is not a longest-match search: for "antenatal", "a" and "an" are tried first and fail
      // only because "ntenatal" and "tenatal" are not words, and then "ante" splits off "natal" if
      // it is accepted.
      if(token.lowercase().startsWith(it) && vocabulary.isEnglishWord(token.takeLast(token.length - it.length)))
        listOf(token.take(it.length), token.takeLast(token.length - it.length)) else null
    } ?: listOf(token)
}
