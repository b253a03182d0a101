/*
 * Passes singulars ending in "en" to VocabHandler with ending "ina" and extraLength 2, reading the
 * list from an EnToIna instance.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

object EnEnd {
    class EnToIna {
        val value = listOf(
            "stamen",
            "foramen",
            "lumen",
        )
    }

    val EnToInaMain = VocabHandler.fromSingularByRule(
        EnToIna().value,
        ending = "ina",
        extraLength = 2,
    )
}
