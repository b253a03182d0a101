package ai.grazie.gec.local.editor.edits.core

import ai.grazie.gec.local.editor.TokenEdition

/**
 * Removes the token: its edition has no tokens, so later passes don't see it.
 */
class DeleteEdit : SingleTokenEdit() {
    override fun generateEdition(token: String): TokenEdition = TokenEdition.deleteEdition()
}
