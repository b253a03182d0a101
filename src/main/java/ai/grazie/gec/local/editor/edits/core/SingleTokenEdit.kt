/*
 * Adapts per-token edits to the list-based Edit contract: generateEditions takes the token and
 * edit at idx and wraps that edit's single edition in a one-element list.
 */
package ai.grazie.gec.local.editor.edits.core

import ai.grazie.gec.local.editor.TokenEdition

abstract class SingleTokenEdit : Edit {

    abstract fun generateEdition(token: String): TokenEdition

    override fun generateEditions(tokens: List<String>, edits: List<Edit>, idx: Int): List<TokenEdition> {
        val token = tokens[idx]
        val edit = edits[idx]

        require(edit is SingleTokenEdit) { "SingleTokenEdit.generateEditions is called on non-SingleTokenEdit" }

        return listOf(edit.generateEdition(token))
    }
}
