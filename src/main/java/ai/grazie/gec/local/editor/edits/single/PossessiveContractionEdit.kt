/*
 * Splits a possessive or similar word into a pronoun and a contraction, using the word's own
 * casing for the parts.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToManyEdit
import ai.grazie.utils.alignCasingTo

class PossessiveContractionEdit : OneToManyEdit() {

    private val transitions = mapOf(
        "its" to listOf("it", "'s"),
        "your" to listOf("you", "'re"),
        "their" to listOf("they", "'re"),
        "there" to listOf("they", "'re"),
        "were" to listOf("we", "'re"),
        "where" to listOf("we", "'re"),
        "whose" to listOf("who", "'s")
    )

    override fun apply(token: String): List<String> {
        // The lookup is exact and case-sensitive, so "Its" is not found and comes back as a
        // one-element list. For "its", the result is ["it", "'s"].
        val toToken = transitions[token] ?: return listOf(token)
        return toToken.map { it.alignCasingTo(token) }
    }
}
