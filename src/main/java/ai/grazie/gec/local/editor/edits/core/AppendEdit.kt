/*
 * Appends a fixed text after a token: the edition keeps the original token and adds the text after
 * it. The correction message depends on the text, with punctuation checked before articles.
 */
package ai.grazie.gec.local.editor.edits.core

import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.gec.local.editor.edits.single.KeepEdit
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages
import ai.grazie.gec.local.utils.SpecialStrings
import java.util.Locale

class AppendEdit(val text: String) : SingleTokenEdit() {

    override fun generateEdition(token: String): TokenEdition {
        // The kept token is tagged with the shared KeepEdit instance and the added text with this
        // edit, one edit per output token.
        return TokenEdition(listOf(token, text), listOf(KeepEdit.instance, this))
    }

    override val correctionMessage: CorrectionMessage
        get() {
            when {
                text in SpecialStrings.English.punctuation -> return CorrectionMessages.punct.missing
                // Articles match after a root-locale lowercase, so "The" counts as an article;
                // punctuation must match exactly.
                text.lowercase(Locale.ROOT) in SpecialStrings.English.articles -> return CorrectionMessages.article.missing
                else -> return super.correctionMessage
            }
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppendEdit

        return text == other.text
    }

    override fun hashCode(): Int {
        return text.hashCode()
    }
}
