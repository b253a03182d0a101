/*
 * Turns edits that only repeat a nearby token into keep edits. fixEdits pairs edit idx with
 * tokens[idx], tests each edit, and writes the keeps into a copy, so the input list is left as is.
 */
package ai.grazie.gec.local.corrector.correction.fixRules.EditsFixRules

import ai.grazie.gec.local.editor.edits.core.AppendEdit
import ai.grazie.gec.local.editor.edits.core.Edit
import ai.grazie.gec.local.editor.edits.single.KeepEdit
import ai.grazie.gec.local.editor.edits.single.ReplaceEdit
import ai.grazie.gec.local.editor.rules.EditFixRule

internal class DoublingWordAppendFixRule : EditFixRule {
    override fun fixEdits(tokens: List<String>, edits: List<Edit>): List<Edit> {
        val copiedEdits = edits.toMutableList()

        edits.forEachIndexed { idx, edit ->
            if (isEditEqualsToken(idx, tokens, edit)) {
                copiedEdits[idx] = KeepEdit.instance
            }
        }

        return copiedEdits
    }

    private fun isEditEqualsToken(idx: Int, tokens: List<String>, edit: Edit): Boolean {
        when (edit) {
            is AppendEdit -> {
                // An append is checked only before the last token and matches the current or next
                // token; on the last token it stays.
                if (idx < tokens.size - 1) {
                    if (tokens[idx + 1] == edit.text) return true
                    if (tokens[idx] == edit.text) return true
                }

                return false
            }
            is ReplaceEdit -> {
                // A replace matches the next, previous or current token; the bounds checks guard
                // the first and last positions.
                if (idx < tokens.size - 1 && tokens[idx + 1] == edit.replacement) return true
                if (idx > 0 && tokens[idx - 1] == edit.replacement) return true
                if (tokens[idx] == edit.replacement) return true
                return false
            }
            else -> {
                return false
            }
        }
    }
}
