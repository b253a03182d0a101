/*
 * Word lists for inflecting nouns ending in "oes": capitalised names and common nouns whose
 * singular keeps the "oe", plural-side exceptions, and a few endings grouped through
 * classifyBySize.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.classifyBySize

object OesEnd {
  object ToSingular {
    object OesToOeCase {
      /**
       * Capitalised names, kept apart from the lowercase nouns in OesToOe.
       */
      val value: List<String> =
              listOf("Chloes", "Crusoes", "Defoes", "Faeroes", "Ivanhoes", "Joes", "McEnroes", "Moes",
                      "Monroes", "Noes", "Poes", "Roscoes", "Tahoes", "Tippecanoes", "Zoes")
    }

    object OesToOe {
      val value: List<String> =
              listOf("aloes", "backhoes", "canoes", "does", "floes", "foes", "hoes", "mistletoes", "oboes", "pekoes",
                      "roes", "sloes", "throes", "tiptoes", "toes", "woes")
    }
  }

  object ToPlural {
    object OesToOe {
      /**
       * Every entry also appears in ToSingular.OesToOe.
       */
      val value: List<String> = listOf("canoes", "floes", "oboes", "roes", "throes", "woes")
    }

    object OesOeEndings {
      val endings: List<String> = listOf("hoes", "toes", "shoes")

      val endingsBySize: HashMap<Int, Set<String>> = classifyBySize(endings)
    }
  }
}
