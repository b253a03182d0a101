/*
 * Trims a multi-word replacement whose second word is an English determiner, when its first word
 * already opens the original range. The error range start moves right by the dropped prefix, and
 * the underline starts at the token after the island's first one.
 */
package ai.grazie.gec.local.corrector.correction.rules

import ai.grazie.gec.local.corrector.correction.TextCorrection
import ai.grazie.gec.local.corrector.merger.CorrectionIsland
import ai.grazie.gec.local.utils.SpecialStrings

internal class TCDeterminerFixRule : TextCorrectionFixRule {
    override fun fixCorrections(island: CorrectionIsland, correction: TextCorrection): TextCorrection {
        val replacedWStokenized = correction.replacement.split(" ")
        // One-word replacements have no second word to test.
        if (replacedWStokenized.size <= 1) return correction
        if (SpecialStrings.English.determiners.contains(replacedWStokenized[1])) {
            val origRangeText = island.sentence.substring(correction.errorRange)
            val firstReplaceWord = replacedWStokenized[0]
            // If the original does not begin with the same first word plus a space, the first word
            // is a real change and is kept.
            if (!(origRangeText.startsWith(firstReplaceWord)
                && origRangeText.length > firstReplaceWord.length
                && origRangeText[firstReplaceWord.length] == ' ')) return correction
            // The first word is already in the text; keep only the inserted determiner and the rest
            val replacementWithoutFirstWord = correction.replacement.split(" ", limit = 2)[1]
            // Example: "in park" at 5..11 with "in the park" gives "the park", diff 3, and a new
            // range 8..11 over "park".
            val replacementsLenDiff = correction.replacement.length - replacementWithoutFirstWord.length
            return TextCorrection(
                errorRange = IntRange(
                    correction.errorRange.first + replacementsLenDiff,
                    correction.errorRange.last
                ),
                underlineRange = IntRange(
                    island.sentenceTokens[island.tokenRange.first + 1].range.first,
                    correction.underlineRange.last
                ),
                replacement = replacementWithoutFirstWord,
                correction.message
            )
        }
        return correction
    }
}
