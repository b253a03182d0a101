package ai.grazie.gec.local.corrector.merger

import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.nlp.tokenizer.Tokenizer.Token

/**
 * Sometimes delete-edits are added after other edits without changedTokens.
 * E.g., "following figure" -> "below" & +is; range should be [fromIdx, toIdx + 1]
 */
internal class MergeDeleteHandler : MergerSpecialCaseHandler {
    override fun handle(tokens: List<Token>, editions: List<TokenEdition>, correctionRange: IntRange): IntRange {
        var lastIdx = correctionRange.last
        // Absorbs every following token that is a merge delete without changed tokens. The size
        // check runs first so lastIdx + 1 is only read when it is in tokens.
        while (lastIdx + 1 < tokens.size
                && editions[lastIdx + 1].changedTokens.isEmpty()
                && editions[lastIdx + 1].isMergeDelete) {
            lastIdx++
        }

        return correctionRange.first..lastIdx
    }
}
