package ai.grazie.nlp.encoder

import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.nlp.utils.ModelVocabulary

/**
 * Encodes text into the sub-word ids of a pre-trained transformer, whose inputs start with [clsToken]
 * and end with [sepToken].
 */
abstract class PreTrainedTextEncoder(
    val vocabulary: ModelVocabulary,
    val clsToken: String,
    val sepToken: String,
) : TextEncoder {
    val clsId: Int = vocabulary.getTokenIndex(clsToken)
    val sepId: Int = vocabulary.getTokenIndex(sepToken)

    /** The sub-word tokens of [text]. */
    abstract fun tokenize(text: String): List<String>

    /**
     * The ids of the sub-words of [text]; with [bos], wrapped in the special tokens as one whole
     * model input.
     */
    override fun encodeAsIds(text: String, bos: Boolean): List<Int> {
        val ids = tokenize(text).map { vocabulary.getTokenIndex(it) }
        return if (bos) buildInputsWithSpecialTokens(ids) else ids
    }

    /** How many ids [buildInputsWithSpecialTokens] adds. */
    fun numSpecialTokens(): Int = 2

    fun buildInputsWithSpecialTokens(ids: List<Int>): List<Int> = listOf(clsId) + ids + sepId
}
