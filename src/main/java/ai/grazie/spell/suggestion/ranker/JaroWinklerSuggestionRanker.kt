/*
 * Scores each suggestion in the 0 to 1 range by Jaro-Winkler similarity to the misspelt word, both
 * lower-cased first.
 */
package ai.grazie.spell.suggestion.ranker

import kotlin.math.max
import kotlin.math.min

/** Scores by the Jaro-Winkler similarity of the lower-cased words, which favours a common beginning. */
class JaroWinklerSuggestionRanker : SuggestionRanker {
    override fun score(word: String, suggestions: Collection<String>): Map<String, Double> =
        suggestions.associateWith { similarity(word.lowercase(), it.lowercase()) }

    private fun similarity(a: String, b: String): Double {
        // Two empty words score 1 and one empty word scores 0.
        if (a.isEmpty() || b.isEmpty()) return if (a == b) 1.0 else 0.0
        // Letters match only within this distance, e.g. lengths 6 and 5 give a window of 2.
        val window = max(0, max(a.length, b.length) / 2 - 1)
        val aMatched = BooleanArray(a.length)
        val bMatched = BooleanArray(b.length)
        var matches = 0
        // Each letter of `a` takes the first unused equal letter of `b` within the window.
        for (i in a.indices) {
            for (j in max(0, i - window)..min(b.length - 1, i + window)) {
                if (!bMatched[j] && a[i] == b[j]) {
                    aMatched[i] = true
                    bMatched[j] = true
                    matches++
                    break
                }
            }
        }
        // Returning here also keeps `m` from being a zero divisor below.
        if (matches == 0) return 0.0
        var transpositions = 0
        var j = 0
        // Walks the matched letters of both words in order; each mismatched pair counts, and half
        // the count is the transposition number.
        for (i in a.indices) {
            if (!aMatched[i]) continue
            while (!bMatched[j]) j++
            if (a[i] != b[j]) transpositions++
            j++
        }
        val m = matches.toDouble()
        // E.g. "martha" and "marhta": m = 6 and 2 mismatches give jaro (1 + 1 + 5/6) / 3 ≈ 0.944.
        // The common prefix "mar" then lifts it to ≈ 0.961.
        val jaro = (m / a.length + m / b.length + (m - transpositions / 2.0) / m) / 3
        val prefix = a.zip(b).take(4).takeWhile { it.first == it.second }.size
        return jaro + prefix * 0.1 * (1 - jaro)
    }
}
