package ai.grazie.tree.validation

/** Tells whether a parser should take a sentence at all. */
interface TextValidator {
    fun isSentenceValid(text: String): Boolean
}
