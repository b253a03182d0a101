/*
 * Resolves the string labels of token edits to Edit objects. A map built once per factory holds
 * fixed labels, plus label families generated from part-of-speech tag pairs and from supported
 * suffixes, each given the vocabulary or transformer it needs. fromLabel looks a label up in that
 * map first, then builds replace and append edits from the label text, and otherwise falls back to
 * the keep edit. Edits stored in the map are single instances, and the same object is returned on
 * every lookup of their label.
 */
package ai.grazie.gec.local.editor

import ai.grazie.gec.local.editor.edits.core.AppendEdit
import ai.grazie.gec.local.editor.edits.core.DeleteEdit
import ai.grazie.gec.local.editor.edits.core.Edit
import ai.grazie.gec.local.editor.edits.multi.MergeEdit
import ai.grazie.gec.local.editor.edits.multi.SwapEdit
import ai.grazie.gec.local.editor.edits.single.AddSuffixEdit
import ai.grazie.gec.local.editor.edits.single.AdjLemmaEdit
import ai.grazie.gec.local.editor.edits.single.AdvLemmaEdit
import ai.grazie.gec.local.editor.edits.single.AdvToAdjEdit
import ai.grazie.gec.local.editor.edits.single.CasingEdit
import ai.grazie.gec.local.editor.edits.single.ChangeSuffixEdit
import ai.grazie.gec.local.editor.edits.single.KeepEdit
import ai.grazie.gec.local.editor.edits.single.PossessiveContractionEdit
import ai.grazie.gec.local.editor.edits.single.RemoveSuffixEdit
import ai.grazie.gec.local.editor.edits.single.ReplaceEdit
import ai.grazie.gec.local.editor.edits.single.SingularPluralEdit
import ai.grazie.gec.local.editor.edits.single.SplitEdit
import ai.grazie.gec.local.editor.edits.single.SplitPrefixSuffixEdit
import ai.grazie.gec.local.editor.edits.single.VerbFormEdit
import ai.grazie.gec.local.editor.edits.transformers.AddSuffixTransformer
import ai.grazie.gec.local.editor.edits.transformers.AdverbToAdjectiveTransformer
import ai.grazie.gec.local.editor.edits.transformers.ChangeSuffixTransformer
import ai.grazie.gec.local.editor.edits.transformers.RemoveSuffixTransformer
import ai.grazie.gec.local.editor.edits.transformers.SplitPrefixSuffixTransformer
import ai.grazie.gec.local.editor.edits.vocabs.AdjectiveFormsVocabulary
import ai.grazie.gec.local.editor.edits.vocabs.AdverbFormsVocabulary
import ai.grazie.gec.local.editor.edits.vocabs.VerbsFormVocabulary
import ai.grazie.utils.decarteMult
import ai.grazie.utils.mpp.LoggerFactory

/**
 * These vocabularies and transformers are shared, so every edit of a family created in the map
 * receives the same instance.
 */
class EditsFactory(
    val verbFromVocabulary: VerbsFormVocabulary,
    val adjectiveFormVocabulary: AdjectiveFormsVocabulary,
    val adverbFormsVocabulary: AdverbFormsVocabulary,
    val advToAdjTransformer: AdverbToAdjectiveTransformer,
    val splitPrefixSuffixTransformer: SplitPrefixSuffixTransformer,
    val addSuffixTransformer: AddSuffixTransformer,
    val removeSuffixTransformer: RemoveSuffixTransformer,
    val changeSuffixTransformer: ChangeSuffixTransformer,
) {
    /**
     * Keys are written with \$ so they begin with a literal dollar sign instead of opening a
     * string template. Because buildMap's put replaces an existing key, a generated label that
     * repeated an earlier one would overwrite its edit.
     */
    private val constLabelsToEdits: Map<String, Edit> =
        buildMap {

            // The two merge edits differ only in the joiner: an empty string for MERGE_SPACE and a
            // hyphen for MERGE_HYPHEN. Casing and agreement edits receive their mode as a plain
            // string.
            putAll(
                mapOf(
                    "\$KEEP" to KeepEdit(),
                    "\$DELETE" to DeleteEdit(),
                    "\$MERGE_SPACE" to MergeEdit(""),
                    "\$MERGE_HYPHEN" to MergeEdit("-"),
                    "\$SWAP_NEXT" to SwapEdit(),
                    "\$TRANSFORM_POSSESSIVE_CONTRACTION" to PossessiveContractionEdit(),
                    "\$TRANSFORM_SPLIT_PREFIX_SUFFIX_SPACE" to SplitPrefixSuffixEdit("", splitPrefixSuffixTransformer),
                    "\$TRANSFORM_SPLIT_PREFIX_SUFFIX_HYPHEN" to SplitPrefixSuffixEdit(
                        "-",
                        splitPrefixSuffixTransformer
                    ),
                    "\$TRANSFORM_SPLIT_HYPHEN" to SplitEdit(),
                    (
                            "\$TRANSFORM_CASE_LOWER" to CasingEdit(
                                "LOWER"
                            )
                            ),
                    "\$TRANSFORM_CASE_UPPER" to CasingEdit(
                        "UPPER"
                    ),
                    "\$TRANSFORM_CASE_CAPITAL" to CasingEdit(
                        "CAPITAL"
                    ),
                    (
                            "\$TRANSFORM_CASE_CAPITAL_1" to CasingEdit(
                                "CAPITAL_1"
                            )
                            ),
                    (
                            "\$TRANSFORM_CASE_UPPER_-1" to CasingEdit(
                                "UPPER_-1"
                            )
                            ),
                    "\$TRANSFORM_AGREEMENT_SINGULAR" to SingularPluralEdit("SINGULAR"),
                    "\$TRANSFORM_AGREEMENT_PLURAL" to SingularPluralEdit("PLURAL"),
                    "\$TRANSFORM_ADV_ADJ" to AdvToAdjEdit(advToAdjTransformer)
                )
            )

            // One label is added per tag pair that decarteMult yields, for example
            // $TRANSFORM_VERB_VB_VBZ. Only the target tag reaches VerbFormEdit, so labels that
            // share a target tag build edits with the same arguments.
            decarteMult(listOf("VB", "VBZ", "VBG", "VBN", "VBD"), true).forEach { (posFrom, posTo) ->
                put(
                    "\$TRANSFORM_VERB_${posFrom}_${posTo}",
                    VerbFormEdit(verbFromVocabulary, posTo)
                )
            }
            // Adjective labels follow the same scheme over the JJ tags, and the edit receives only
            // the target tag.
            decarteMult(listOf("JJ", "JJR", "JJS"), true).forEach { (posFrom, posTo) ->
                put(
                    "\$TRANSFORM_ADJ_${posFrom}_${posTo}",
                    AdjLemmaEdit(adjectiveFormVocabulary, posTo)
                )
            }

            // Adverb labels follow the same scheme over the RB tags.
            decarteMult(listOf("RB", "RBR", "RBS"), true).forEach { (posFrom, posTo) ->
                put(
                    "\$TRANSFORM_ADV_${posFrom}_${posTo}",
                    AdvLemmaEdit(adverbFormsVocabulary, posTo)
                )
            }

            // Each supported suffix produces two labels: one that adds it and one that removes it.
            AddSuffixEdit.supportedSuffixesToAddOrRemove.forEach {
                put("\$TRANSFORM_ADD_SUFFIX_$it", AddSuffixEdit(addSuffixTransformer, it))
                put("\$TRANSFORM_REMOVE_SUFFIX_$it", RemoveSuffixEdit(removeSuffixTransformer, it))
            }

            // Both directions of every suffix pair are registered, so a pair (x, y) yields
            // $TRANSFORM_CHANGE_SUFFIX_x_y and $TRANSFORM_CHANGE_SUFFIX_y_x with their arguments
            // swapped.
            ChangeSuffixEdit.supportedSuffixesToChange.forEach {
                put("\$TRANSFORM_CHANGE_SUFFIX_${it.first}_${it.second}", ChangeSuffixEdit(changeSuffixTransformer, it.first, it.second))
                put("\$TRANSFORM_CHANGE_SUFFIX_${it.second}_${it.first}", ChangeSuffixEdit(changeSuffixTransformer, it.second, it.first))
            }
        }

    /**
     * Stored labels return their shared instance, while replace and append labels get a new edit
     * on each call.
     */
    fun fromLabel(label: String): Edit {
        // This map lookup runs first, so fixed and generated labels never reach the prefix parsing
        // below.
        if (constLabelsToEdits.containsKey(label)) {
            return constLabelsToEdits[label]!!
        }
        // "@@UNKNOWN@@" maps to the keep instance without logging an error.
        if (label == "@@UNKNOWN@@") {
            return KeepEdit.instance
        }
        // Replace and append labels carry their token after the prefix. For "$REPLACE_word", the
        // split gives ["$REPLACE", "word"] and the last part becomes the token, so only the text
        // after the last underscore is used.
        val parts = label.split("_")
        if (label.startsWith("\$REPLACE_")) {
            return ReplaceEdit(parts.last())
        }
        // This prefix is checked without an underscore, so any label that begins with "$APPEND"
        // reaches this branch.
        if (label.startsWith("\$APPEND")) {
            return AppendEdit(parts.last())
        }
        // Any other label is logged and resolves to the keep instance instead of throwing.
        logger.error { "No corresponding edit for label $label" }
        return KeepEdit.instance
    }

    companion object {
        /**
         * The logger is created once for the class and shared by every factory instance.
         */
        private val logger = LoggerFactory.create("ai.grazie.gec.local.editor.EditsMapper")
    }
}
