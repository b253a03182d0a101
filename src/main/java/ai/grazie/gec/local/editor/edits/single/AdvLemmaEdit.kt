/*
 * Looks up the adverb form named by posTo for a token and reports a comparative or superlative
 * correction message.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToOneEdit
import ai.grazie.gec.local.editor.edits.vocabs.AdverbFormsVocabulary
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages

class AdvLemmaEdit(
    private val vocabulary: AdverbFormsVocabulary,
    private val posTo: String
): OneToOneEdit() {

    override fun applyToken(token: String): String {
        // When the vocabulary returns null, the token passes through unchanged instead of being
        // lost.
        return vocabulary.getWordForm(token, posTo) ?: token
    }

    override val correctionMessage: CorrectionMessage get() = CorrectionMessages.adv.form.comp_superlative
}
