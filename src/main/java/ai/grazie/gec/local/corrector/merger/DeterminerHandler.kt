/*
 * Widens a correction range by one token to the right when the final edit on its last token
 * appends a determiner or replaces that token with one, so the determiner and the next word form
 * one correction.
 */
package ai.grazie.gec.local.corrector.merger

import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.gec.local.utils.isAppendDeterminer
import ai.grazie.gec.local.utils.isReplaceWithDeterminer
import ai.grazie.nlp.tokenizer.Tokenizer.Token

/**
 * Include the next token after [correctionRange] if the last edit appends or replaces with a determiner.
 */
internal class DeterminerHandler : MergerSpecialCaseHandler {
    override fun handle(tokens: List<Token>, editions: List<TokenEdition>, correctionRange: IntRange): IntRange {
        // A range that already ends at the last token has no right neighbour to take in.
        if (correctionRange.last == tokens.lastIndex)
            return correctionRange
        
        val lastTokenEdits = editions[correctionRange.last].edits
        if (lastTokenEdits.isNotEmpty()) {
            val lastEdit = lastTokenEdits.last()
            if (lastEdit.isAppendDeterminer() || lastEdit.isReplaceWithDeterminer()) {
                return correctionRange.first..correctionRange.last + 1
            }
        }
        
        return correctionRange
    }
}
