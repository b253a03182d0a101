package ai.grazie.nlp.utils.words

/**
 * The English words of a word list, compared without case.
 */
class WordListEnglishVocabulary(private val words: Set<String>) : EnglishVocabulary {
    override fun isEnglishWord(word: String): Boolean = word.lowercase() in words

    companion object {
        /** One word per line. */
        fun load(text: String): WordListEnglishVocabulary =
            WordListEnglishVocabulary(text.lines().map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet())
    }
}
