package ai.grazie.gec.local.corrector.merger

import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.nlp.tokenizer.Tokenizer.Token

/**
 * Handles corner cases when merging correction ranges.
 */
fun interface MergerSpecialCaseHandler {
    /**
     * Returns either the range unchanged or the range widened to cover extra tokens.
     */
    fun handle(tokens: List<Token>, editions: List<TokenEdition>, correctionRange: IntRange): IntRange
}
