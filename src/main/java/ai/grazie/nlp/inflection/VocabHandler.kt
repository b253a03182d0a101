package ai.grazie.nlp.inflection

/**
 * Class represents a vocab handler
 *
 * @property singularEnd singular ending
 * @property pluralEnd plural ending
 * @property pluralToSingular plural to singular map
 * @property singularToPlural singular to plural map
 * @property toPluralGroupedBySize singular words grouped by size
 * @property toSingularGroupedBySize plural words grouped by size
 * @property matchingVocab stem
 *
 * @constructor creates a new [VocabHandler] instance
 */
class VocabHandler(val singularEnd: String? = null,
                   val pluralEnd: String? = null,
                   val pluralToSingular: Map<String, String>? = null,
                   val singularToPlural: Map<String, String>? = null,
                   val toSingularGroupedBySize: Map<Int, Set<String>>? = null,
                   val toPluralGroupedBySize: Map<Int, Set<String>>? = null,
                   var matchingVocab: String? = null) {
    companion object {
        /**
         * Create Vocab handler from singulars to plurals map
         *
         * @param sing2plur singulars to plurals map
         * @return a vocab handler
         */
        fun fromSingularToPlural(sing2plur: Map<String, String>): VocabHandler {
            // Keys and values of the same map iterate in matching order, so the two lists stay
            // aligned by index.
            val singulars = sing2plur.keys.toList()
            val plurals = sing2plur.values.toList()

            // If several singulars share one plural, toMap keeps the last pair, so that plural
            // maps back to only one singular.
            val plurals2singulars = plurals.zip(singulars).toMap()
            val singularGroupedBySize = classifyBySize(singulars)
            val pluralGroupedBySize = classifyBySize(plurals)

            // The plural words fill toSingularGroupedBySize and the singular words fill
            // toPluralGroupedBySize, matching the property docs.
            return VocabHandler(null, null, plurals2singulars,
                sing2plur, pluralGroupedBySize, singularGroupedBySize, null)
        }

        /**
         * Create vocab handler applying singular ending to make plural and handling ending stem
         *
         * @param singulars singular words
         * @param ending plural ending
         * @param extraLength ending size
         * @param doJoinStem flag to join stem
         * @return a vocab handler
         */
        fun fromSingularByRule(
            singulars: List<String>,
            ending: String,
            extraLength: Int?,
            doJoinStem: Boolean = true): VocabHandler {
            val plurals = makePlSiList(singulars, ending, extraLength)

            // Duplicate words in the input keep only their last pair in each map.
            val singularsToPlurals = singulars.zip(plurals).toMap()
            val pluralsToSingulars = plurals.zip(singulars).toMap()

            val singularGroupedBySize = classifyBySize(singulars)
            val pluralGroupedBySize = classifyBySize(plurals)
            var stem: String? = null
            if (doJoinStem) {
                // A null end size is passed as 0, so joinStem still cuts one character from each
                // singular.
                stem = joinStem(extraLength ?: 0, singulars)
            }
            return VocabHandler(null, null, singularsToPlurals, pluralsToSingulars, pluralGroupedBySize, singularGroupedBySize, stem)
        }

        /**
         * create vocab handler applying plural ending to make singular and handling ending stem
         *
         * @param plurals plural words
         * @param plending ending appended to make singular words
         * @param pluralEndSize ending size
         * @param doJoinStem flag to join stem
         * @return a vocab handler
         */
        fun fromPluralByRule(
            plurals: List<String>,
            plending: String,
            pluralEndSize: Int?,
            doJoinStem: Boolean
        ): VocabHandler {
            val singulars = makePlSiList(plurals, plending, pluralEndSize)

            val singularsToPlurals = singulars.zip(plurals).toMap()
            val pluralsToSingulars = plurals.zip(singulars).toMap()

            val singularGroupedBySize = classifyBySize(singulars)
            val pluralGroupedBySize = classifyBySize(plurals)
            var stem: String? = null
            if (doJoinStem) {
                stem = joinStem(pluralEndSize ?: 0, singulars)
            }

            return VocabHandler(null, null, singularsToPlurals, pluralsToSingulars, pluralGroupedBySize, singularGroupedBySize, stem)
        }

        /**
         * Create vocab handler for unchanging words
         *
         * @param unchanging unchanging words list
         * @return a vocab handler
         */
        fun fromUnchanging(unchanging: List<String>): VocabHandler {
            // Each word maps to itself in both directions.
            val singularsToPlurals = unchanging.zip(unchanging).toMap()
            val pluralsToSingulars = unchanging.zip(unchanging).toMap()

            val singularGroupedBySize = classifyBySize(unchanging)
            val pluralGroupedBySize = classifyBySize(unchanging)
            return VocabHandler(null, null, pluralsToSingulars, singularsToPlurals, pluralGroupedBySize, singularGroupedBySize, null)
        }
    }
}
