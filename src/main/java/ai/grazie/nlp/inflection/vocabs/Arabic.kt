/*
 * Passes three singulars to VocabHandler with ending "i" and a null extraLength, reading the list
 * from a new NullToI instance.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

object Arabic {
    class NullToI {
        val value = listOf(
            "afrit",
            "afreet",
            "efreet",
        )
    }

    val ArabicNullToI = VocabHandler.fromSingularByRule(
        NullToI().value,
        ending = "i",
        extraLength = null,
    )
}
