package ai.grazie.model.nlp.encoder

/** One step of the text preparation an encoder runs before it splits a text. */
interface TextNormalizer {
    fun normalize(text: String): String
}
