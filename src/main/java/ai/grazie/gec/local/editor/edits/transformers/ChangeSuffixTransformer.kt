/*
 * Replaces one suffix with another, keeping the new word only if the vocabulary knows it.
 */
package ai.grazie.gec.local.editor.edits.transformers

import ai.grazie.nlp.utils.words.EnglishVocabulary

class ChangeSuffixTransformer(private val vocabulary: EnglishVocabulary) {
    fun transform(word: String, suffixFrom: String, suffixTo: String): String {
        if (word.endsWith(suffixFrom)) {
            // For "happily" with "ily"→"y", the stem is "happ" and the candidate is "happy".
            val stem = word.substring(0, word.length - suffixFrom.length)
            val wordWnewSuff = stem + suffixTo
            if (vocabulary.isEnglishWord(wordWnewSuff)) return wordWnewSuff
        }
        return word
    }
}
