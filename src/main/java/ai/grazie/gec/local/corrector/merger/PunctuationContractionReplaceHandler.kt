/*
 * Widens a correction range one token to the left when its start involves a contraction, or when a
 * change alters whether the first token takes a space before it, so the preceding word is
 * corrected together with it.
 */
package ai.grazie.gec.local.corrector.merger

import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.gec.local.utils.SpecialStrings
import ai.grazie.nlp.tokenizer.Tokenizer.Token

/**
 * Adds the token before a [correctionRange] if the range starts with a contraction,
 * or if its first changed token differs from the original in needing a space before it.
 */
internal class PunctuationContractionReplaceHandler : MergerSpecialCaseHandler {
    override fun handle(tokens: List<Token>, editions: List<TokenEdition>, correctionRange: IntRange): IntRange {
        // With no preceding token, or with an empty range, there is nothing to add.
        if (correctionRange.first == 0 || correctionRange.isEmpty())
            return correctionRange
        
        val firstOriginalToken = tokens[correctionRange.first].token
        
        // Stays null when no edition in the range has changed tokens, and then the spacing check
        // below is skipped.
        var firstChangedToken: String? = null
        for (idx in correctionRange.first..correctionRange.last) {
            if (editions[idx].changedTokens.isNotEmpty()) {
                firstChangedToken = editions[idx].changedTokens.first()
                break
            }
        }

        if (firstOriginalToken in SpecialStrings.English.contractions || firstChangedToken in SpecialStrings.English.contractions) {
            return correctionRange.first - 1..correctionRange.last
        }

        firstChangedToken?.let {
            val orig = firstOriginalToken !in SpecialStrings.English.punctuationWithoutSpaceBefore
            val changed = firstChangedToken !in SpecialStrings.English.punctuationWithoutSpaceBefore
            // True when exactly one of the two tokens is in the no-space set, for example a comma
            // replaced by a word.
            if ((orig && !changed) or (changed && !orig)) {
                return correctionRange.first - 1..correctionRange.last
            }
        }

        return correctionRange
    }
}
