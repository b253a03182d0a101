/*
 * Makes the first letter of a correction's replacement follow the case of the sentence's first
 * token, but only when the correction starts before any non-punctuation text. Empty replacements
 * and corrections further into the sentence come back unchanged.
 */
package ai.grazie.gec.local.corrector.correction.rules

import ai.grazie.gec.local.corrector.correction.TextCorrection
import ai.grazie.gec.local.corrector.merger.CorrectionIsland
import ai.grazie.gec.local.utils.SpecialStrings

internal class TCCapitalizingFirstWordFixRule: TextCorrectionFixRule {
    override fun fixCorrections(
        island: CorrectionIsland,
        correction: TextCorrection
    ): TextCorrection {
        if (correction.replacement.isEmpty()) return correction
        val textBefore = island.sentence.substring(0, correction.errorRange.first)
        // Text before it made only of punctuation, such as a leading quote, still counts as the
        // sentence start.
        if (textBefore.isNotEmpty() && textBefore.hasNonPunctCharacter()) return correction

        val originalFirstWord = island.sentenceTokens[0].token

        // Example: first token "The" and replacement "a" gives "A"; "the" and "An" gives "an".
        val replacement = if (originalFirstWord[0].isUpperCase()) {
            correction.replacement[0].toString().uppercase() + correction.replacement.substring(1, correction.replacement.length)
        } else {
            correction.replacement[0].toString().lowercase() + correction.replacement.substring(1, correction.replacement.length)
        }

        return TextCorrection(
            correction.errorRange,
            correction.underlineRange,
            replacement,
            correction.message
        )
    }

    /**
     * True when any character is missing from the English punctuation set.
     */
    private fun String.hasNonPunctCharacter(): Boolean {
        return this.map {
            !SpecialStrings.English.punctuation.contains(it.toString())
        }.any { it }
    }
}
