/*
 * A one-to-one edit that ignores the token and returns a fixed replacement. Its correction message
 * depends on what kind of string the replacement is.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToOneEdit
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages
import ai.grazie.gec.local.utils.SpecialStrings

class ReplaceEdit(val replacement: String) : OneToOneEdit() {
    override fun applyToken(token: String): String = replacement

    /**
     * Punctuation is checked before articles, so a string in both sets gets the punctuation
     * message. Any other replacement falls back to the inherited message.
     */
    override val correctionMessage: CorrectionMessage get() = when {
        SpecialStrings.English.punctuation.contains(replacement) -> CorrectionMessages.punct.replace
        SpecialStrings.English.articles.contains(replacement) -> CorrectionMessages.article.replace
        else -> super.correctionMessage
    }

    /**
     * Equality and hash depend only on replacement, so two edits with the same replacement string
     * are treated as duplicates in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ReplaceEdit

        if (replacement != other.replacement) return false

        return true
    }

    override fun hashCode(): Int = replacement.hashCode()
}
