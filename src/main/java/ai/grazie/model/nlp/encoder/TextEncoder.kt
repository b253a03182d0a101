package ai.grazie.model.nlp.encoder

/** Encodes text into the token ids of a model. */
interface TextEncoder {
    fun encodeAsIds(text: String, bos: Boolean): List<Int>
}
