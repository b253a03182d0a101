/*
 * Stores plural forms ending in "ches" as plain lists in two groups, capitalized names and
 * lowercase words; no handler is built from either list here.
 */
package ai.grazie.nlp.inflection.vocabs

object CheEnd {
    /**
     * These entries are capitalized, unlike the lowercase list in ChesToChe.
     */
    object ChesToCheCase {
        val value = listOf(
            "Andromaches",
            "Apaches",
            "Blanches",
            "Comanches",
            "Nietzsches",
            "Porsches",
            "Roches",
        )
    }

    object ChesToChe {
        val value = listOf(
            "aches",
            "avalanches",
            "backaches",
            "bellyaches",
            "caches",
            "cloches",
            "creches",
            "douches",
            "earaches",
            "fiches",
            "headaches",
            "heartaches",
            "microfiches",
            "niches",
            "pastiches",
            "psyches",
            "quiches",
            "stomachaches",
            "toothaches",
        )
    }
}
