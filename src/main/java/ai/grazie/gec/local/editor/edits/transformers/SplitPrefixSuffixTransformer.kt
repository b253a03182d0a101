/*
 * Splits a compound token into two parts when one end matches a listed suffix or prefix and the
 * rest is an English word according to the injected vocabulary, and can insert a separator symbol
 * between the parts. transform tries the suffix split first and falls back to the prefix split
 * only when no suffix matched, so a token is never split at both ends. The candidate lists live in
 * lazily built companion sets, and matching takes the first hit in each set's declaration order.
 */
package ai.grazie.gec.local.editor.edits.transformers

import ai.grazie.nlp.utils.words.EnglishVocabulary

class SplitPrefixSuffixTransformer(private val vocabulary: EnglishVocabulary) {
    /**
     * Returns the token alone when neither split applies; otherwise it returns the first part,
     * then the symbol if it is non-empty, then the second part. For example, if the vocabulary
     * accepts "user", transform("userfriendly", "-") yields ["user", "-", "friendly"].
     */
    fun transform(token: String, symbol: String): List<String> {
        val suffixSplit = applySuffix(token)
        val prefixSplit =
            if (suffixSplit.size == 1) {
                applyPrefix(token)
            } else {
                suffixSplit
            }

        if (prefixSplit.size == 1) {
            return prefixSplit
        }

        if (symbol.isNotEmpty()) {
            return listOf(prefixSplit[0], symbol) + prefixSplit.subList(1, prefixSplit.size)
        }
        return prefixSplit
    }

    private fun applySuffix(token: String): List<String> {
        // The suffix test ignores case, but the remainder checked against the vocabulary and both
        // returned parts keep the token's original casing. The first suffix in set order that fits
        // wins.
        val matched = suffixesLikeSplits.find { suffix -> token.lowercase().endsWith(suffix) && vocabulary.isEnglishWord(token.take(token.length - suffix.length)) }
        return if (matched == null) {
            listOf(token)
        } else listOf(token.take(token.length - matched.length), token.takeLast(matched.length))
    }

    private fun applyPrefix(token: String): List<String> {
        // takeLast(length - prefix.length) is the part after the prefix. Because "a" comes before
        // "an" in the combined order, a token starting with "an" is tried with "a" first.
        val matched = prefixesLikeSplits.find { prefix -> token.lowercase().startsWith(prefix) && vocabulary.isEnglishWord(token.takeLast(token.length - prefix.length)) }
        return if (matched == null) {
            listOf(token)
        } else listOf(token.take(matched.length), token.takeLast(token.length - matched.length))
    }

    companion object {
        // words that may be split off the end of a token
        private val suffixesLikeSplits by lazy {
            setOf(
                "made", "free", "friendly", "traditional", "style", "time", "body", "fit",
                "star", "mail", "how", "hows", "new", "page", "out", "up", "ups", "way",
                "own", "across", "year", "day", "month", "hour", "minute", "called", "minded",
                "looking", "going", "speaking", "building", "threatening", "scoring",
                "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
                "is", "are", "a", "an", "the", "to", "of", "in", "with", "and", "or",
            )
        }

        // English question words
        private val questionWords by lazy {
            setOf(
                "what", "which", "who", "where", "why", "when", "how", "whose",
            )
        }

        // English prefixes
        private val prefixes by lazy {
            setOf(
                "a", "an", "ante", "auto", "circum", "co", "com", "con",
                "contra", "contro", "de", "dis", "down", "e", "en", "ex", "extra",
                "hetero", "homo", "homeo", "hyper",
                "il", "im", "in", "ir", "inter", "intra", "intro", "macro", "mini",
                "mid", "mono", "multi", "no", "non", "omni",
                "post",
                "post", "pre", "pro", "re", "semi", "sub",
                "sym", "syn", "t", "tele", "trans", "tri", "un", "uni", "up", "upon",
            )
        }

        // English words that can act like prefixes
        private val likePrefix by lazy {
            setOf(
                "some", "any", "each", "every", "may", "even", "by", "for",
                "like", "near", "next", "never", "of", "on", "out", "over",
                "past", "per", "round", "under", "above", "below", "cross", "self", "part", "side",
                "time", "audio", "video", "radio", "train", "car", "mass", "easy",
                "hard", "low", "high", "top", "bottom", "old", "new",
                "open", "close", "long", "short", "fast", "slow", "great", "well", "full",
                "ultra", "counter", "huge", "dream", "air", "water", "ice", "waste", "eye",
                "a", "an", "the", "so",
            )
        }

        /**
         * Set union keeps first-seen order, so question words are tried before the plain prefixes
         * and then the word-like prefixes. An entry repeated across sets appears only once.
         */
        private val prefixesLikeSplits by lazy { questionWords + prefixes + likePrefix }
    }
}
