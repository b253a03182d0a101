/*
 * Collapses runs of equal replace edits so that a letter-or-digit replacement is applied only
 * once. Each equal edit that directly follows such an edit becomes a delete edit in a copy of the
 * list.
 */
package ai.grazie.gec.local.editor.rules

import ai.grazie.gec.local.editor.edits.core.DeleteEdit
import ai.grazie.gec.local.editor.edits.core.Edit
import ai.grazie.gec.local.editor.edits.single.ReplaceEdit

class GroupedReplaceFixRules : EditFixRule {

    override fun fixEdits(tokens: List<String>, edits: List<Edit>): List<Edit> {
        // Edits pair with tokens one to one, so lists of different sizes throw
        // IllegalArgumentException.
        require(tokens.size == edits.size)

        // The loops read the original edits and write only the copy, so the deletions made so far
        // don't stop runs from being found.
        val copiedEdits = edits.toMutableList()

        for (idx in edits.indices) {
            val edit = edits[idx]
            if (edit !is ReplaceEdit) continue
            // A replacement with any other character, such as punctuation, stays repeated. An
            // empty replacement passes this check.
            if (!edit.replacement.all { it.isLetterOrDigit() }) continue

            // For example, R(x), R(x), R(y) gives R(x), Delete, R(y), because the scan stops at
            // the first edit that differs.
            for (jdx in (idx + 1) until edits.size) {
                if (edits[jdx] != edit) break
                copiedEdits[jdx] = DeleteEdit()
            }
        }

        return copiedEdits
    }
}
