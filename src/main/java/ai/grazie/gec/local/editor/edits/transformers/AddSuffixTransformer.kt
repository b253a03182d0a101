/*
 * Appends a suffix and keeps the result only if the vocabulary accepts it as an English word.
 * Otherwise the word is returned unchanged.
 */
package ai.grazie.gec.local.editor.edits.transformers

import ai.grazie.nlp.utils.words.EnglishVocabulary

class AddSuffixTransformer(private val vocabulary: EnglishVocabulary) {
    fun transform(word: String, suffix: String): String {
        val wordWsuffix = word + suffix
        if (vocabulary.isEnglishWord(wordWsuffix)) return wordWsuffix
        return word
    }
}
