/*
 * Wraps several edits into one marker whose only job is to select the complex correction message;
 * generating editions from it always throws.
 */
package ai.grazie.gec.local.editor.edits.core

import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages

class ComplexEdit(val edits: List<Edit>) : Edit {
    override fun generateEditions(tokens: List<String>, edits: List<Edit>, idx: Int): List<TokenEdition> {
        throw UnsupportedOperationException("ComplexEdit cannot generate editions as it's a marker for error message generation.")
    }

    override val correctionMessage: CorrectionMessage
        get() = CorrectionMessages.complex

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ComplexEdit

        // Equality compares the wrapped edits in order, element by element, using each edit's own
        // equals.
        return edits == other.edits
    }

    override fun hashCode(): Int {
        return edits.hashCode()
    }
}
