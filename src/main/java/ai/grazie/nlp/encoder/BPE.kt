package ai.grazie.nlp.encoder

/**
 * Byte-pair encoding of single words: starting from the word's characters, the adjacent pair
 * earliest in [merges] is joined, again and again, until no pair of the word is in [merges].
 * The last [cacheSize] words are remembered.
 */
class BPE(merges: List<Pair<String, String>>, private val cacheSize: Int = 500) {
    private val ranks: Map<Pair<String, String>, Int> = merges.withIndex().associate { (rank, pair) -> pair to rank }

    private val cache = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean = size > cacheSize
    }

    /** The pieces of [word], joined by spaces. */
    fun tokenize(word: String): String = synchronized(cache) { cache[word] } ?: merge(word).also {
        synchronized(cache) { cache[word] = it }
    }

    private fun merge(word: String): String {
        val pieces = word.codePoints().toArray().mapTo(ArrayList()) { String(Character.toChars(it)) }
        while (pieces.size > 1) {
            val best = (0 until pieces.size - 1).minByOrNull { ranks[pieces[it] to pieces[it + 1]] ?: Int.MAX_VALUE } ?: break
            if (ranks[pieces[best] to pieces[best + 1]] == null) break
            val pair = pieces[best] to pieces[best + 1]
            // Every occurrence of the best pair is joined in one pass, left to right.
            var i = 0
            while (i < pieces.size - 1) {
                if (pieces[i] == pair.first && pieces[i + 1] == pair.second) {
                    pieces[i] = pair.first + pair.second
                    pieces.removeAt(i + 1)
                }
                i++
            }
        }
        return pieces.joinToString(" ")
    }
}
