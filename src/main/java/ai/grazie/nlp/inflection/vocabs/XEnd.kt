/*
 * Lists Latin nouns ending in "-ex" or "-ix" whose plural ends in "-ices", split into
 * unconditional and classic groups, and builds one VocabHandler for each group.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

object XEnd {
    // Latin nouns whose "-ex" / "-ix" ending becomes "-ices" in the plural

    object ExToIces {
        val unconditionalValue = listOf("codex", "murex", "silex")
        val classicValue = listOf("vortex", "vertex", "cortex", "latex", "pontifex", "apex", "index", "simplex")
    }

    object IxToIces {
        val unconditionalValue = listOf("radix", "helix")
        val classicValue = listOf("appendix")
    }

    /**
     * Each handler gets its word list, the suffix "ices" and the length of the ending, which is 2
     * for both "ex" and "ix".
     */
    val exToIcesUnconditional = VocabHandler.fromSingularByRule(ExToIces.unconditionalValue, "ices", "ex".length)
    val exToIcesClassic = VocabHandler.fromSingularByRule(ExToIces.classicValue, "ices", "ex".length)
    val ixToIcesUnconditional = VocabHandler.fromSingularByRule(IxToIces.unconditionalValue, "ices", "ix".length)
    val ixToIcesClassic = VocabHandler.fromSingularByRule(IxToIces.classicValue, "ices", "ix".length)
}
