/*
 * Strips a suffix and returns the stem only if the vocabulary lists it as an English word.
 * Otherwise the word is returned unchanged.
 */
package ai.grazie.gec.local.editor.edits.transformers

import ai.grazie.nlp.utils.words.EnglishVocabulary

class RemoveSuffixTransformer(private val vocabulary: EnglishVocabulary) {
    fun transform(word: String, suffix: String): String {
        if (word.endsWith(suffix)) {
            // For "walked" with "ed", the stem is "walk".
            val stem = word.substring(0, word.length - suffix.length)
            if (vocabulary.isEnglishWord(stem)) return stem
        }
        return word
    }
}
