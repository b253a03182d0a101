/*
 * Swaps a token with the one after it, returning the reordered tokens together with how many input
 * tokens they cover.
 */
package ai.grazie.gec.local.editor.edits.multi

import ai.grazie.gec.local.editor.edits.core.Edit
import ai.grazie.gec.local.editor.edits.core.MultiTokenEdit

class SwapEdit(): MultiTokenEdit() {

    override fun apply(tokens: List<String>, edits: List<Edit>, idx: Int): ManyToManyResult {
        val token = tokens[idx]
        val edit = edits[idx]
        require(edit is SwapEdit)
        // The last index has no following token, so the token is returned alone with 1. For tokens
        // [a, b, c] at index 0, the result is [b, a] with 2.
        return if (idx == edits.size - 1) {
            ManyToManyResult(
                listOf(token),
                1
            )
        } else {
            ManyToManyResult(
                listOf(tokens[idx + 1], tokens[idx]),
                2
            )
        }
    }

}
