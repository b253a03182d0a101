package ai.grazie.code.ml.common.strings

/**
 * The lowercase words of an identifier or text: split at non-alphanumerics, between a lower-case
 * letter or digit and an upper-case one, and before the last capital of a run of capitals
 * ("parseHTTPRequest_v2" gives [parse, http, request, v2]).
 */
fun String.tokenize(): List<String> =
    split(Regex("[^A-Za-z0-9]+|(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"))
        .filter { it.isNotEmpty() }
        .map { it.lowercase() }

/**
 * Sørensen–Dice coefficient of the strings' character bigrams (as multisets): 1 for equal
 * strings, 0 when they share no bigram.
 */
object DiceSimilarity {
    fun calculate(a: String, b: String): Double {
        if (a == b) return 1.0
        if (a.length < 2 || b.length < 2) return 0.0
        val bigrams = HashMap<String, Int>()
        a.windowed(2).forEach { bigrams.merge(it, 1, Int::plus) }
        var shared = 0
        b.windowed(2).forEach { bigram ->
            val left = bigrams[bigram] ?: 0
            if (left > 0) {
                shared++
                bigrams[bigram] = left - 1
            }
        }
        return 2.0 * shared / (a.length - 1 + b.length - 1)
    }
}

/**
 * Jaccard index of the strings' sets of space-separated words: 1 for equal sets (two empty
 * strings included), 0 when they share no word.
 */
object JaccardSimilarity {
    fun calculate(a: String, b: String): Double {
        val wordsA = a.split(' ').filter { it.isNotEmpty() }.toSet()
        val wordsB = b.split(' ').filter { it.isNotEmpty() }.toSet()
        val union = wordsA union wordsB
        return if (union.isEmpty()) 1.0 else (wordsA intersect wordsB).size.toDouble() / union.size
    }
}

/**
 * Editex similarity (Zobel and Dart): an edit distance where replacing a letter by one of the same
 * sound group costs 1, by any other letter 2; dropping or inserting a letter costs as replacing the
 * letter before it by it, but 1 after an H or W; the distance is scaled to 1 - d / (2 * longer length).
 */
object EditexSimilarity {
    private val groups = listOf("AEIOUY", "BP", "CKQ", "DT", "LR", "MN", "GJ", "FPV", "SXZ", "CSZ")

    private fun sameGroup(a: Char, b: Char): Boolean = groups.any { a in it && b in it }

    private fun replaceCost(a: Char, b: Char): Int = when {
        a == b -> 0
        sameGroup(a, b) -> 1
        else -> 2
    }

    private fun deleteCost(previous: Char?, c: Char): Int =
        if (previous != null && previous != c && (previous == 'H' || previous == 'W')) 1
        else replaceCost(previous ?: ' ', c)

    fun calculate(a: String, b: String): Double {
        val s = a.uppercase()
        val t = b.uppercase()
        if (s.isEmpty() && t.isEmpty()) return 1.0
        val d = Array(s.length + 1) { IntArray(t.length + 1) }
        for (i in 1..s.length) d[i][0] = d[i - 1][0] + deleteCost(s.getOrNull(i - 2), s[i - 1])
        for (j in 1..t.length) d[0][j] = d[0][j - 1] + deleteCost(t.getOrNull(j - 2), t[j - 1])
        for (i in 1..s.length) for (j in 1..t.length) {
            d[i][j] = minOf(
                d[i - 1][j] + deleteCost(s.getOrNull(i - 2), s[i - 1]),
                d[i][j - 1] + deleteCost(t.getOrNull(j - 2), t[j - 1]),
                d[i - 1][j - 1] + replaceCost(s[i - 1], t[j - 1]),
            )
        }
        return 1.0 - d[s.length][t.length].toDouble() / (2.0 * maxOf(s.length, t.length))
    }
}
