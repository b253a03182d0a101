package ai.grazie.gec.local.editor.edits.transformers

import ai.grazie.nlp.utils.words.EnglishVocabulary

class RemoveSuffixTransformer(private val vocabulary: EnglishVocabulary) {
    fun transform(word: String, suffix: String): String {
        // "walked" minus "ed" gives "walk". A word without the suffix, or a stem that is not a
        // known word, is returned unchanged.
        if (word.endsWith(suffix)) {
            val stem = word.substring(0, word.length - suffix.length)
            val wordWOsuffix = stem
            if (vocabulary.isEnglishWord(wordWOsuffix)) return wordWOsuffix
        }
        return word
    }
}
