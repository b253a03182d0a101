/*
 * Holds hand-written singular-to-plural tables for English nouns, grouped into four nested maps
 * and wrapped into three VocabHandler instances by VocabHandler.fromSingularToPlural. The words
 * ending in s and the other special words are merged into one handler. Capitalized forms and
 * multi-word compounds each get a separate handler.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

public object Irregular {
    /**
     * Singulars that already end in s, each paired with its plural, such as corpus to corpora.
     */
    public object EndsWithS {
        public val value: HashMap<String, String> = hashMapOf(
            "corpus" to "corpora",
            "opus" to "opera",
            "genus" to "genera",
            "mythos" to "mythoi",
            "penis" to "penises",
            "testis" to "testes",
            "atlas" to "atlantes",
            "yes" to "yeses"
        )
    }

    public object SpecialWords {
        public val value: HashMap<String, String> = hashMapOf(
            "child" to "children",
            "chili" to "chilies",
            "brother" to "brothers",
            "loaf" to "loaves",
            "hoof" to "hooves",
            "beef" to "beeves",
            "thief" to "thieves",
            "money" to "monies",
            "mongoose" to "mongooses",
            "ox" to "oxen",
            "cow" to "cows",
            "graffito" to "graffiti",
            "octopus" to "octopuses",
            "genie" to "genies",
            "ganglion" to "ganglia",
            "trilby" to "trilbys",
            "turf" to "turfs",
            "numen" to "numina",
            "atman" to "atmas",
            "occiput" to "occipita",
            "sabretooth" to "sabretooths",
            "sabertooth" to "sabertooths",
            "lowlife" to "lowlifes",
            "flatfoot" to "flatfoots",
            "tenderfoot" to "tenderfoots",
            "romany" to "romanies",
            "jerry" to "jerries",
            "mary" to "maries",
            "talouse" to "talouses",
            "blouse" to "blouses",
            "rom" to "roma",
            "carmen" to "carmina"
        )
    }

    /**
     * Keys are case-sensitive, so these capitalized forms are kept apart from the lowercase ones:
     * Jerry maps to Jerrys here, while jerry maps to jerries in SpecialWords.
     */
    public object Caps {
        public val value: HashMap<String, String> = hashMapOf(
            "Romany" to "Romanies",
            "Jerry" to "Jerrys",
            "Mary" to "Marys",
            "Rom" to "Roma"
        )
    }

    /**
     * Its only key contains a space, and it is kept out of the main handler.
     */
    public object Compound {
        public val value: HashMap<String, String> = hashMapOf(
            "prima donna" to "prima donnas"
        )
    }

    /**
     * Map plus builds a new map in which a key present in both operands takes the SpecialWords
     * value, though the shown keys do not overlap.
     */
    public val irregularsMain: VocabHandler = VocabHandler.fromSingularToPlural(
        EndsWithS.value + SpecialWords.value
    )

    public val irregularsCaps: VocabHandler = VocabHandler.fromSingularToPlural(
        Caps.value
    )

    public val irregularCompound: VocabHandler = VocabHandler.fromSingularToPlural(
        Compound.value
    )
}
