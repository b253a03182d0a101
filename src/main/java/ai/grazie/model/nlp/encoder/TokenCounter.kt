package ai.grazie.model.nlp.encoder

/** Counts the tokens a model's encoder makes of a text. */
interface TokenCounter {
    fun count(text: String): Int
}
