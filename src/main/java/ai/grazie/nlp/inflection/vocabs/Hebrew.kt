/*
 * Passes three singulars to VocabHandler with ending "im" and a null extraLength, exposed under
 * the name HebrewNullToI.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

object Hebrew {
    object NullToIm {
        val value = listOf(
            "goy",
            "seraph",
            "cherub",
        )
    }

    val HebrewNullToI = VocabHandler.fromSingularByRule(
        NullToIm.value,
        ending = "im",
        extraLength = null,
    )
}
