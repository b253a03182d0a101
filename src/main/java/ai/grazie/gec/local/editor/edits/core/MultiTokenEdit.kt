/*
 * Handles edits that consume several consecutive tokens. The subclass's apply returns the
 * replacement tokens and how many source positions it used. generateEditions then spreads this
 * result into one edition per used position.
 */
package ai.grazie.gec.local.editor.edits.core

import ai.grazie.gec.local.editor.TokenEdition

abstract class MultiTokenEdit : Edit {

    data class ManyToManyResult(val changedTokens: List<String>, val usedTokens: Int)

    abstract fun apply(
        tokens: List<String>,
        edits: List<Edit>,
        idx: Int
    ): ManyToManyResult

    override fun generateEditions(tokens: List<String>, edits: List<Edit>, idx: Int): List<TokenEdition> {
        val token = tokens[idx]
        val edit = edits[idx]

        // The edit is read from the list at idx rather than using this, and apply is called on
        // that edit.
        require(edit is MultiTokenEdit) { "MultiTokenEdit.generateEditions is called on non-MultiTokenEdit" }

        val res = edit.apply(tokens, edits, idx)
        // When zero or one token is used, the position is kept unchanged, even if changedTokens
        // differs from it.
        if (res.usedTokens <= 1) {
            return listOf(TokenEdition.keepEdition(token))
        } else {
            // The first position carries all changed tokens; the other consumed positions become empty
            val firstEdition = TokenEdition(res.changedTokens, res.changedTokens.map { edit })
            val editions = mutableListOf(firstEdition)
            for (i in 1 until res.usedTokens) {
                editions.add(TokenEdition(emptyList(), emptyList(), true))
            }

            // Example: usedTokens = 3 at idx = 4 gives [changed, empty, empty]. If edits[6] is an
            // AppendEdit, the last entry becomes its text, so the append is not lost.
            val lastOriginalEdit = edits[idx + res.usedTokens - 1]
            if (lastOriginalEdit is AppendEdit) {
                editions[editions.lastIndex] =
                    TokenEdition(listOf(lastOriginalEdit.text), listOf(lastOriginalEdit))
            }

            return editions
        }
    }
}
