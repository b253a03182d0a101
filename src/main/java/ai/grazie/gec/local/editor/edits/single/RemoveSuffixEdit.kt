/*
 * A one-to-one edit that strips a fixed suffix from a token through a vocabulary-checked
 * transformer. Construction fails for any suffix outside the supported set.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToOneEdit
import ai.grazie.gec.local.editor.edits.transformers.RemoveSuffixTransformer

class RemoveSuffixEdit(val transformer: RemoveSuffixTransformer, val suffix: String) : OneToOneEdit() {
    init {
        // A suffix such as "ness" throws IllegalArgumentException here.
        require(supportedSuffixesToAddOrRemove.contains(suffix))
    }

    override fun applyToken(token: String): String {
        return transformer.transform(token, suffix)
    }

    companion object {
        val supportedSuffixesToAddOrRemove: Set<String> =
            setOf("s", "d", "es", "ing", "ed", "ly", "er", "al", "n", "y", "ation")
    }
}
