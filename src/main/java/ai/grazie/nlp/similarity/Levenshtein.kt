package ai.grazie.nlp.similarity

/** Edit distance: the fewest single-character insertions, deletions and substitutions that turn one string into another. */
object Levenshtein {
    fun distance(first: CharSequence, second: CharSequence): Int = distance(first, second, transpositions = false)

    /** Also counts swapping two adjacent characters as one edit ("form" and "from" are 1 apart). */
    object WithDamerau {
        @JvmStatic
        fun distance(first: CharSequence, second: CharSequence): Int = distance(first, second, transpositions = true)
    }

    private fun distance(a: CharSequence, b: CharSequence, transpositions: Boolean): Int {
        // d[i][j] is the distance between the first i characters of a and the first j of b.
        val d = Array(a.length + 1) { i -> IntArray(b.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 } }
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
                if (transpositions && i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
                }
            }
        }
        return d[a.length][b.length]
    }
}
