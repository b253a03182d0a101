/*
 * Maps a few listed adverbs to adjectives by lowercase lookup, then copies the input's casing onto
 * the result, so "Terribly" becomes "Terrible".
 */
package ai.grazie.gec.local.editor.edits.transformers

import ai.grazie.utils.alignCasingTo

class AdverbToAdjectiveTransformer {
    private val cases = mapOf(
        "especially" to "particular",
        "economically" to "economical",
        "particularly" to "particular",
        "terribly" to "terrible"
    )

    fun transform(word: String): String {
        val lowerWord = word.lowercase()
        val adjective = cases[lowerWord]
        if (adjective != null) {
            val newWord = adjective.alignCasingTo(word)
            // alignCasingTo may return null. In that case, as for unlisted words, the input is
            // returned unchanged.
            if (newWord != null) {
                return newWord
            }
        }
        return word
    }
}
