package ai.grazie.gec.local.editor.rules

import ai.grazie.gec.local.editor.edits.core.AppendEdit
import ai.grazie.gec.local.editor.edits.core.Edit
import ai.grazie.gec.local.editor.edits.single.KeepEdit
import ai.grazie.gec.local.editor.edits.single.ReplaceEdit
import ai.grazie.gec.local.utils.SpecialStrings

/** Keeps the second token when its edit replaces it with a contraction,
 * unless the first edit is an append.
 */
class ReplaceFirstWordWithoutContraction : EditFixRule {

    /**
     * Built once per rule instance. The membership test below relies on ReplaceEdit equality.
     */
    private val replaceWithContractionEdits = SpecialStrings.English.contractions
        .map { ReplaceEdit(it) }

    override fun fixEdits(tokens: List<String>, edits: List<Edit>): List<Edit> {
        require(tokens.size == edits.size)
        // Guards the edits[1] access below.
        if (edits.size < 2) return edits

        // A leading append leaves the contraction replacement in place.
        if (edits[0] !is AppendEdit && edits[1] in replaceWithContractionEdits) {
            val copiedEdits = edits.toMutableList()
            copiedEdits[1] = KeepEdit.instance
            return copiedEdits
        }

        return edits
    }
}
