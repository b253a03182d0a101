/*
 * Collects nouns ending in man whose plural adds a plain s. They are split into lowercase common
 * nouns and capitalized names, and each list is wrapped in its own rule-based VocabHandler.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

public object ManEnd {
    public object ManToMans {
        public val unconditionalValue: List<String> = listOf(
            "ataman",
            "caiman",
            "cayman",
            "ceriman",
            "desman",
            "dolman",
            "farman",
            "harman",
            "hetman",
            "human",
            "leman",
            "ottoman",
            "shaman",
            "talisman"
        )

        /**
         * Every entry here starts with a capital letter, and this list feeds manToMansClassic
         * rather than the unconditional handler.
         */
        public val classicValue: List<String> = listOf(
            "Alabaman",
            "Bahaman",
            "Burman",
            "German",
            "Hiroshiman",
            "Liman",
            "Nakayaman",
            "Norman",
            "Oklahoman",
            "Panaman",
            "Roman",
            "Selman",
            "Sonaman",
            "Tacoman",
            "Yakiman",
            "Yokohaman",
            "Yuman"
        )
    }

    /**
     * Both handlers pass the suffix s, null and false, and differ only in their word list.
     */
    public val manToMansUnconditional: VocabHandler = VocabHandler.fromSingularByRule(
        ManToMans.unconditionalValue,
        "s",
        null,
        false
    )

    public val manToMansClassic: VocabHandler = VocabHandler.fromSingularByRule(
        ManToMans.classicValue,
        "s",
        null,
        false
    )
}
