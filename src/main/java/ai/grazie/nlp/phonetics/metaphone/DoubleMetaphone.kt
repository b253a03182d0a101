package ai.grazie.nlp.phonetics.metaphone

/** The Double Metaphone codes of English words: how a word sounds, as its primary and alternate code. */
class DoubleMetaphone {
    private val codec = org.apache.commons.codec.language.DoubleMetaphone()

    /** The primary code and, when it differs, the alternate one; none for a word without letters. */
    fun encode(word: String): Set<String> =
        setOfNotNull(codec.doubleMetaphone(word, false), codec.doubleMetaphone(word, true)).filterTo(LinkedHashSet()) { it.isNotEmpty() }
}
