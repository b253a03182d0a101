package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.classifyBySize

object ZEnd {

    object ToPlural {
        // singulars ending in "z" that take "-zes"
        object ZToZes {
            val value = listOf("quartz", "topaz")
        }

        // singulars ending in "ze" that take "-zes"
        object ZeToZes {
            /**
             * Only "s" is added, giving "snoozes".
             */
            val value = listOf("snooze")
        }
    }

    object ToSingular {
        // plurals in "-zes" whose singular ends in "z"
        object ZesToZ {
            /**
             * The single "z" stays single: "topazes" becomes "topaz".
             */
            val value = listOf("quartzes", "topazes")
        }

        // plurals in "-zzes" whose singular ends in "zz"
        object ZzesToZz {
            /**
             * Only "es" is dropped, so both z's remain: "buzzes" becomes "buzz".
             */
            val value = listOf("buzzes", "fizzes", "frizzes", "razzes")
        }
    }

    val zToZesBySize = classifyBySize(ToPlural.ZToZes.value)
    val zeToZesBySize = classifyBySize(ToPlural.ZeToZes.value)
}
