package ai.grazie.gec.local.editor

/**
 * Calculates how each token of a sentence is to be edited.
 */
interface Editor {
    /**
     * Returns one [TokenEdition] per token of [tokens], in token order.
     */
    suspend fun calculateSentenceEditions(tokens: List<String>): List<TokenEdition>
}
