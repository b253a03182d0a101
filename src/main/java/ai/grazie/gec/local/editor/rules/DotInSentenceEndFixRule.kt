/*
 * Cancels a dot fix at the end of the sentence: when the last edit replaces the final token with a
 * dot or appends a dot, the rule returns a copy with that edit changed to a keep edit.
 */
package ai.grazie.gec.local.editor.rules

import ai.grazie.gec.local.editor.edits.core.AppendEdit
import ai.grazie.gec.local.editor.edits.core.Edit
import ai.grazie.gec.local.editor.edits.single.KeepEdit
import ai.grazie.gec.local.editor.edits.single.ReplaceEdit

class DotInSentenceEndFixRule : EditFixRule {
    private val replaceDotEdit = ReplaceEdit(".")
    private val appendDotEdit = AppendEdit(".")

    override fun fixEdits(tokens: List<String>, edits: List<Edit>): List<Edit> {
        // An empty edit list throws here, because last() needs at least one element.
        val lastEdit = edits.last()
        // Both edits are built once and compared with !=, so the check relies on the edits'
        // equality. Any other last edit returns the input list unchanged.
        if (lastEdit != replaceDotEdit && lastEdit != appendDotEdit) return edits

        val copiedEdits = edits.toMutableList()
        copiedEdits[copiedEdits.size - 1] = KeepEdit.instance

        return copiedEdits
    }
}
