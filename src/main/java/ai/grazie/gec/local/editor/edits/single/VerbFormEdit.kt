/*
 * A one-to-one edit that looks up the form of a verb token for the target tag posTo in a
 * VerbsFormVocabulary. It always reports the incorrect-verb-form message.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToOneEdit
import ai.grazie.gec.local.editor.edits.vocabs.VerbsFormVocabulary
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages

class VerbFormEdit(
    private val vocabulary: VerbsFormVocabulary,
    private val posTo: String
) : OneToOneEdit() {

    override fun applyToken(token: String): String {
        // When the lookup returns null, the original token is kept unchanged.
        return vocabulary.getWordForm(token, posTo) ?: token
    }

    override val correctionMessage: CorrectionMessage get() {
        return CorrectionMessages.verb.form.incorrect
    }
}
