/*
 * Widens a correction range around a hyphen edit on its last token. An appended hyphen pulls in
 * tokens to the right, and a replaced hyphen pulls in tokens on both sides. Each side stops at the
 * nearest token whose edition has changed tokens.
 */
package ai.grazie.gec.local.corrector.merger

import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.gec.local.utils.isAppendHyphen
import ai.grazie.gec.local.utils.isReplaceHyphen
import ai.grazie.nlp.tokenizer.Tokenizer.Token

/**
 * "note-specific" -> "conspicuous" should have be merged in one correction-range.
 */
internal class HyphenAppendReplaceHandler : MergerSpecialCaseHandler {
    override fun handle(tokens: List<Token>, editions: List<TokenEdition>, correctionRange: IntRange): IntRange {
        val lastTokenEdits = editions[correctionRange.last].edits
        if (lastTokenEdits.isNotEmpty() && lastTokenEdits.isNotEmpty()) {
            val lastEdit = lastTokenEdits.last()
            if (lastEdit.isAppendHyphen()) {
                // note-specific -> conspicuous
                return addNextNonDelete(editions, correctionRange.first, tokens.lastIndex)
            }
            else if (lastTokenEdits.isNotEmpty() && lastEdit.isReplaceHyphen()) {
                // long-term -> long program
                val rightRange = addNextNonDelete(editions, correctionRange.first, tokens.lastIndex)
                // Because 0 is below the start index, this call runs the leftward scan; the merged
                // range then spans from the left stop to the right stop.
                val leftRange = addNextNonDelete(editions, correctionRange.first,  0)
                return leftRange.first..rightRange.last
            }
        }

        return correctionRange
    }

    /**
     * Scans from fromIdx toward toIdx and stops at the first index whose changedTokens is
     * non-empty, or at toIdx if there is none. For example, fromIdx 2, toIdx 5 and changes only at
     * 4 give 2..4. Equal indices give fromIdx..fromIdx.
     */
    private fun addNextNonDelete(editions: List<TokenEdition>, fromIdx: Int, toIdx: Int): IntRange {
        if (toIdx < fromIdx) {
            var idx = fromIdx
            while (idx > toIdx) {
                idx--
                if (editions[idx].changedTokens.isNotEmpty())
                    break
            }
            
            return idx..fromIdx
        }
        else {
            var idx = fromIdx
            while (idx < toIdx) {
                idx++
                if (editions[idx].changedTokens.isNotEmpty())
                    break
            }
            
            return fromIdx..idx
        }
    }
}
