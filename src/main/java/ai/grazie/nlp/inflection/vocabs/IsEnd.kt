/*
 * Lists nouns and one ending that take an ides plural and builds a single rule-based handler from
 * them, then replaces its matching vocabulary.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler
import ai.grazie.nlp.inflection.joinStem

public object IsEnd {
    public object IsToIdes {
        public val value: List<String> = listOf(
            "ephemeris",
            "iris",
            "clitoris",
            "chrysalis",
            "epididymis"
        )
    }

    /**
     * Each entry here is an ending rather than a whole word. The literal 2 is also passed to
     * joinStem below, so the two should change together.
     */
    public object IsToIdesEndings {
        public val value: List<String> = listOf(
            "itis"
        )
    }

    // Endings match any word that ends with them, so they are turned into ".*" patterns
    public val IsToIdesMain: VocabHandler = VocabHandler.fromSingularByRule(
        IsToIdes.value + IsToIdesEndings.value,
        "ides",
        2,
        false
    ).apply { matchingVocab = joinStem(2, IsToIdes.value + IsToIdesEndings.value.map { ".*$it" }) }
}
