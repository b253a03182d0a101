/*
 * Passes singulars ending in "ch" to VocabHandler with ending "s" and a null extraLength.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

object ChEnd {
    object ChToChs {
        val value = listOf(
            "czech",
            "eunuch",
            "stomach",
        )
    }

    val chToChsMain = VocabHandler.fromSingularByRule(
        ChToChs.value,
        ending = "s",
        extraLength = null,
    )
}
