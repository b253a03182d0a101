/*
 * Holds one proposed fix (range to replace, range to underline, new text, message) and applies one
 * fix or a list of them to a sentence.
 */
package ai.grazie.gec.local.corrector.correction

import ai.grazie.gec.local.messages.CorrectionMessage

data class TextCorrection(
    val errorRange: IntRange,
    val underlineRange: IntRange,
    val replacement: String,
    val message: CorrectionMessage
) {
    /**
     * Ranges are inclusive: 4..6 in "the cat sat" replaces "cat".
     */
    fun apply(sentence: String): String = sentence.replaceRange(errorRange, replacement)

    companion object {
        fun apply(sentence: String, corrections: List<TextCorrection>): String {
            // Applied from the end of the sentence so earlier ranges stay valid
            val corrections = corrections.sortedByDescending { it.errorRange.first }
            var corrSentence = sentence
            corrections.forEach { corrSentence = corrSentence.replaceRange(it.errorRange, it.replacement) }
            return corrSentence
        }
    }
}
