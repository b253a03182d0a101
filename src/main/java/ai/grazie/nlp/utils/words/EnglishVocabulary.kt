/*
 * Tells whether a word is English; the word-list implementation ignores case.
 */
package ai.grazie.nlp.utils.words

interface EnglishVocabulary {
    fun isEnglishWord(word: String): Boolean
}
