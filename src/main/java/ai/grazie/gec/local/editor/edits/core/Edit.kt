/*
 * Contract for every edit: produce editions for the token at an index, and supply a correction
 * message that defaults to the base one.
 */
package ai.grazie.gec.local.editor.edits.core

import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages

interface Edit {

    fun generateEditions(tokens: List<String>, edits: List<Edit>, idx: Int): List<TokenEdition>

    val correctionMessage: CorrectionMessage
        get() = CorrectionMessages.base
}
