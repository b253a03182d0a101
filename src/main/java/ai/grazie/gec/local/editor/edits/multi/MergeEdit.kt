/*
 * Collapses a run of tokens that are marked for merging into one token, stepping through them as
 * long as the edit at the current position is a MergeEdit. The returned count tells the caller how
 * many input tokens the single output token replaces.
 */
package ai.grazie.gec.local.editor.edits.multi

import ai.grazie.gec.local.editor.edits.core.Edit
import ai.grazie.gec.local.editor.edits.core.MultiTokenEdit
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages

class MergeEdit(private val symbol: String): MultiTokenEdit() {

    init {
        // Only these two symbols are accepted, matching the values in nameToSymbol.
        require(symbol in listOf("", "-"))
    }

    private val nameToSymbol = mapOf("SPACE" to "", "HYPHEN" to "-")
    private val symbolToName = nameToSymbol.entries.associateBy({ it.value }, { it.key })

    override fun apply(tokens: List<String>, edits: List<Edit>, idx: Int): ManyToManyResult {
        require(edits[idx] is MergeEdit)

        val toMerge = mutableListOf(tokens[idx])
        var iterableIdx = idx
        // Keeps absorbing the next token while the edit at the current position is a MergeEdit.
        // For example, tokens a,b,c with edits Merge,Merge,Keep from 0 give "abc" and consume 3.
        while(iterableIdx < tokens.size - 1 && edits[iterableIdx] is MergeEdit) {
            if (symbol == "") {
                toMerge.add(tokens[iterableIdx+1])
                iterableIdx++
            } else if (tokens[iterableIdx+1] == symbol && iterableIdx < tokens.size - 2) {
                toMerge.add(tokens[iterableIdx+2])
                iterableIdx += 2
            } else {
                break
            }
        }
        // If nothing was absorbed, the token is returned unchanged and consumes one position.
        if (toMerge.size > 1) {
            return ManyToManyResult(
                listOf(toMerge.joinToString("")),
                iterableIdx-idx+1
            )
        } else {
            return ManyToManyResult(listOf(tokens[idx]), 1)
        }
    }

    override val correctionMessage: CorrectionMessage get() = CorrectionMessages.merge
}
