/*
 * Replaces one token with the list returned by apply, tagging every resulting token with this
 * edit, even when the list matches the original.
 */
package ai.grazie.gec.local.editor.edits.core

import ai.grazie.gec.local.editor.TokenEdition

abstract class OneToManyEdit : SingleTokenEdit() {

    abstract fun apply(token: String): List<String>

    override fun generateEdition(token: String): TokenEdition {
        val applied = apply(token)
        return TokenEdition(applied, applied.map { this })
    }
}
