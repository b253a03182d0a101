/*
 * Widens a correction range by one token when its last token's final edit appends "to" or "been"
 * and the next token's first edit changes something that looks like a verb. Both tokens must carry
 * edits. A range that ends at the last token is left unchanged.
 */
package ai.grazie.gec.local.corrector.merger

import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.gec.local.editor.edits.core.AppendEdit
import ai.grazie.gec.local.editor.edits.single.AddSuffixEdit
import ai.grazie.gec.local.editor.edits.single.ChangeSuffixEdit
import ai.grazie.gec.local.editor.edits.single.RemoveSuffixEdit
import ai.grazie.gec.local.editor.edits.single.ReplaceEdit
import ai.grazie.gec.local.editor.edits.single.VerbFormEdit
import ai.grazie.gec.local.utils.SpecialStrings
import ai.grazie.nlp.tokenizer.Tokenizer.Token

/**
 * Includes the next token when "to" or "been" is appended and the next token's verb form is changed.
 */
internal class VerbToIngHandler : MergerSpecialCaseHandler {
    companion object {
        private val specialCasesAppend = listOf("to", "been")

        /**
         * A word counts as a possible verb if, lowercased, it is an auxiliary verb or ends in
         * "ing" or "ed".
         */
        private fun isPossibleVerb(text: String): Boolean {
            val lText = text.lowercase()
            return lText in SpecialStrings.English.auxiliaryVerbs || lText.endsWith("ing") || lText.endsWith("ed")
        }
    }

    override fun handle(tokens: List<Token>, editions: List<TokenEdition>, correctionRange: IntRange): IntRange {
        if (correctionRange.last == tokens.lastIndex)
           return correctionRange
        
        val lastTokenEdits = editions[correctionRange.last].edits
        val nextTokenEdits = editions[correctionRange.last + 1].edits
        if (lastTokenEdits.isNotEmpty() && nextTokenEdits.isNotEmpty()) {
            val lastEdit = lastTokenEdits.last()
            if (lastEdit is AppendEdit && lastEdit.text in specialCasesAppend) {
                val nextEdit = nextTokenEdits.first()
                if (nextEdit is VerbFormEdit)
                    return correctionRange.first..correctionRange.last + 1
                // Suffix edits are always merged at the end. Any other edit is merged only when it
                // is a ReplaceEdit with a possible verb on either side, for example "going"
                // replaced by "go" after an appended "to".
                if (! (nextEdit is AddSuffixEdit || nextEdit is RemoveSuffixEdit || nextEdit is ChangeSuffixEdit)) {
                    val nextToken = tokens[correctionRange.last + 1].token
                    if (nextEdit is ReplaceEdit && (isPossibleVerb(nextToken) || isPossibleVerb(nextEdit.replacement))) {
                        return correctionRange.first..correctionRange.last + 1
                    }
                    
                    return correctionRange
                }
                
                return correctionRange.first..correctionRange.last + 1
            }
            else {
                // An append of any other text, or a last edit that is not an append, leaves the
                // range as it is.
                return correctionRange
            }
        }

        return correctionRange
    }
}
