package ai.grazie.nlp.utils

/**
 * The tokens (labels, tags, relations) a model knows, each with its id.
 */
class ModelVocabulary(val token2index: Map<String, Int>) {
    val index2token: Map<Int, String> = token2index.entries.associate { (token, index) -> index to token }

    fun getTokenIndex(token: String): Int = token2index[token] ?: throw NoSuchElementException("'$token' is not in the vocabulary")

    fun getTokenByIndex(index: Int): String = index2token[index] ?: throw NoSuchElementException("No token has index $index")

    companion object {
        /** Line i holds the token with id i. */
        fun loadFromTextLines(text: String): ModelVocabulary =
            fromDict(text.lines().dropLastWhile { it.isEmpty() }.withIndex().associate { (index, token) -> token to index })

        fun fromDict(dict: Map<String, Int>): ModelVocabulary = ModelVocabulary(dict)
    }
}
