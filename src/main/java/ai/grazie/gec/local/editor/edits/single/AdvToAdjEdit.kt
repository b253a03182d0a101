/*
 * Turns an adverb token into an adjective by delegating entirely to the transformer, and reports
 * the matching correction message.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToOneEdit
import ai.grazie.gec.local.editor.edits.transformers.AdverbToAdjectiveTransformer
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages

class AdvToAdjEdit(
    private val transformer: AdverbToAdjectiveTransformer
): OneToOneEdit() {

    override fun applyToken(token: String): String {
        // Whatever the transformer returns is used as is, with no fallback to the input.
        return transformer.transform(token)
    }

    override val correctionMessage: CorrectionMessage get() = CorrectionMessages.adv.to_adjective
}
