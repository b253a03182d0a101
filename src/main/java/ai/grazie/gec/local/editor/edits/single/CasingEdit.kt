/*
 * Recases a single token according to a type string and reports the change with the casing
 * correction message.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToOneEdit
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages
import ai.grazie.utils.capitalize

class CasingEdit(private val type: String) : OneToOneEdit() {
  override val correctionMessage: CorrectionMessage
    get() = CorrectionMessages.casing

  /**
   * Unknown types return the token unchanged. For example, "CAPITAL_1" turns "iphone" into
   * "iPhone", and "UPPER_-1" turns "ceos" into "CEOs".
   */
  override fun applyToken(token: String): String = when(type){
    "UPPER" -> token.uppercase()
    "LOWER" -> token.lowercase()
    "CAPITAL" -> capitalize(token)
    "CAPITAL_1" -> token.take(1) + token.drop(1).replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    "UPPER_-1" -> token.dropLast(1).uppercase() + token.takeLast(1)
    else -> token
  }
}
