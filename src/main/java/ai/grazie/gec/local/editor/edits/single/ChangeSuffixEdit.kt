/*
 * Replaces the suffix suffixFrom on a token with suffixTo, delegating the rewrite to the
 * transformer. The companion holds the allowed pairs.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToOneEdit
import ai.grazie.gec.local.editor.edits.transformers.ChangeSuffixTransformer

class ChangeSuffixEdit(
    val transformer: ChangeSuffixTransformer,
    private val suffixFrom: String,
    private val suffixTo: String,
) : OneToOneEdit() {

    /**
     * The output depends only on the transformer and the two stored suffixes.
     */
    override fun applyToken(token: String): String {
        return transformer.transform(token, suffixFrom, suffixTo)
    }

    companion object {
        /**
         * Unlike AddSuffixEdit, this constructor does not check its pair against this set. The set
         * holds the same pairs as the top-level SupportedSuffixesToChange, but the two are
         * separate objects, so a change to one must be copied to the other.
         */
        val supportedSuffixesToChange = setOf(
            Pair("e", "ing"),
            Pair("e", "al"),
            Pair("d", "t"),
            Pair("d", "s"),
            Pair("s", "ing"),
            Pair("s", "ed"),
            Pair("n", "ing"),
            Pair("nce", "t"),
            Pair("ing", "ed"),
            Pair("ing", "ion"),
            Pair("ing", "ation"),
            Pair("t", "ce"),
            Pair("t", "s"),
            Pair("y", "ic"),
            Pair("y", "ily"),
            Pair("y", "ied"),
            Pair("y", "ical"),
            Pair("y", "ies")
        )
    }
}
