/*
 * Rewrites the casing of a single token according to a type code chosen at construction, and
 * reports a casing correction message.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToOneEdit
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages
import ai.grazie.utils.capitalize

class CasingEdit(private val type: String): OneToOneEdit() {

    override fun applyToken(token: String): String {
        // An unknown type leaves the token unchanged. "UPPER_-1" uppercases all but the last
        // character, so "abc" becomes "ABc". "CAPITAL_1" keeps the first character and titlecases
        // the second, so "abc" becomes "aBc".
        return when (type) {
            "UPPER_-1" -> token.dropLast(1).uppercase() + token.takeLast(1)
            "LOWER" -> token.lowercase()
            "UPPER" -> token.uppercase()
            "CAPITAL_1" -> token.take(1) + token.drop(1).replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            "CAPITAL" -> token.capitalize()
            else -> token
        }
    }

    override val correctionMessage: CorrectionMessage
        get() = CorrectionMessages.casing
}
