/*
 * Records what one input token became: the resulting tokens and the edits that produced them.
 * Empty lists mean deletion, and isMergeDelete flags a merge-delete.
 */
package ai.grazie.gec.local.editor

import ai.grazie.gec.local.editor.edits.core.Edit
import ai.grazie.gec.local.editor.edits.single.KeepEdit

data class TokenEdition(
    val changedTokens: List<String>,
    val edits: List<Edit>,
    val isMergeDelete: Boolean = false
) {
    /**
     * Only a lone KeepEdit counts, so an empty deletion is not keep.
     */
    val isKeep: Boolean
        get() = edits.size == 1 && edits[0] is KeepEdit

    companion object {
        fun keepEdition(token: String) = TokenEdition(listOf(token), listOf(KeepEdit.instance))
        fun deleteEdition() = TokenEdition(emptyList(), emptyList())
        fun mergeDeleteEdition() = TokenEdition(emptyList(), emptyList(), isMergeDelete = true)
    }
}
