package ai.grazie.spell.lists

/** The words a speller knows. */
interface WordListWithFrequency {
    /** Whether [word] is known; with [caseSensitive] off, in any case. */
    fun contains(word: String, caseSensitive: Boolean): Boolean

    /** Known words that [word], unknown, may have been meant to be, the likeliest first. */
    fun suggest(word: String): List<String>
}
