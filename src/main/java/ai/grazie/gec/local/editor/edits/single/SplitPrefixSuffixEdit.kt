/*
 * A one-to-many edit that passes the token and a separator symbol to SplitPrefixSuffixTransformer
 * and returns its pieces.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToManyEdit
import ai.grazie.gec.local.editor.edits.transformers.SplitPrefixSuffixTransformer

class SplitPrefixSuffixEdit(
    private val symbol: String,
    private val transformer: SplitPrefixSuffixTransformer
) : OneToManyEdit() {
    init {
        // Only the empty string and "-" are accepted. Any other symbol fails construction with
        // this message.
        require(symbol in listOf("", "-")) { "SplitPrefixSuffix only supports split by space or hyphen" }
    }

    override fun apply(token: String): List<String> = transformer.transform(token, symbol)
}
