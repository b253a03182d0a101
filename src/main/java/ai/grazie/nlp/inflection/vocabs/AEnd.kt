/*
 * Holds singular nouns ending in "a", grouped by plural suffix, and turns each group into a
 * handler through VocabHandler.fromSingularByRule. The nested objects only store word lists, and
 * the three top-level vals pair each list with its ending and an extraLength of 1.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

object AEnd {
    object AToAta {
        val value = listOf(
            "anathema",
            "bema",
            "carcinoma",
            "charisma",
            "diploma",
            "dogma",
            "drama",
            "edema",
            "enema",
            "enigma",
            "lemma",
            "lymphoma",
            "magma",
            "melisma",
            "miasma",
            "oedema",
            "sarcoma",
            "schema",
            "soma",
            "stigma",
            "stoma",
            "trauma",
            "gumma",
            "pragma",
        )
    }

    /**
     * The words are split into an unconditional list and a classic list, and each gets its own
     * handler below so the two groups stay separate.
     */
    object AToAe {
        val unconditionalValue = listOf(
            "alumna",
            "alga",
            "vertebra",
            "persona",
        )
        val classicValue = listOf(
            "amoeba",
            "antenna",
            "formula",
            "hyperbola",
            "medusa",
            "nebula",
            "parabola",
            "abscissa",
            "hydra",
            "nova",
            "lacuna",
            "aurora",
            "umbra",
            "flora",
            "fauna",
        )
    }

    val AToAtaMain = VocabHandler.fromSingularByRule(
        AToAta.value,
        ending = "ata",
        extraLength = 1,
    )

    /**
     * This uses the same "ae" ending and extraLength as aToAeUnconditional; only the source list
     * differs.
     */
    val AToAeClassic = VocabHandler.fromSingularByRule(
        AToAe.classicValue,
        ending = "ae",
        extraLength = 1,
    )

    val aToAeUnconditional = VocabHandler.fromSingularByRule(
        AToAe.unconditionalValue,
        ending = "ae",
        extraLength = 1,
    )
}
