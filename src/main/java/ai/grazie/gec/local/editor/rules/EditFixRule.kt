package ai.grazie.gec.local.editor.rules

import ai.grazie.gec.local.editor.edits.core.Edit

/**
 * Implementations shown return either the given list or a modified copy.
 */
interface EditFixRule {
    /** This rule might modify edits. It can take into account the tokens to do this. */
    fun fixEdits(tokens: List<String>, edits: List<Edit>): List<Edit>
}
