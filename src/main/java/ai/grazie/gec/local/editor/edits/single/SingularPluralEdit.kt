/*
 * A one-to-one edit that inflects a noun token to plural or singular through InflectionEngine. It
 * always reports the noun-form message.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToOneEdit
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages
import ai.grazie.nlp.inflection.InflectionEngine

class SingularPluralEdit(private val type: String) : OneToOneEdit() {
    override fun applyToken(token: String): String {
        // type is compared case-sensitively with "PLURAL" and "SINGULAR". Any other value, such as
        // "plural", returns the token unchanged.
        return if (type == "PLURAL") {
            InflectionEngine.pluralNoun(token)
        } else if (type == "SINGULAR") {
            InflectionEngine.singularNoun(token)
        } else {
            token
        }
    }

    override val correctionMessage: CorrectionMessage get() {
        return CorrectionMessages.noun.form.singular_plural
    }
}
