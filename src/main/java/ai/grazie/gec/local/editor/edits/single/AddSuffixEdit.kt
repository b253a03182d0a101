/*
 * Adds one suffix to a token by delegating to the transformer. Only suffixes in the companion set
 * are accepted.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToOneEdit
import ai.grazie.gec.local.editor.edits.transformers.AddSuffixTransformer

class AddSuffixEdit(
    val transformer: AddSuffixTransformer,
    val suffix: String
) : OneToOneEdit() {

    init {
        // A suffix outside the set makes construction throw IllegalArgumentException, so a bad
        // edit fails when it is created rather than when it is applied.
        require(suffix in supportedSuffixesToAddOrRemove)
    }

    override fun applyToken(token: String): String {
        return transformer.transform(token, suffix)
    }

    companion object {

        val supportedSuffixesToAddOrRemove = setOf(
            "s", "d", "es", "ing", "ed", "ly", "er", "al", "n", "y", "ation"
        )
    }
}
