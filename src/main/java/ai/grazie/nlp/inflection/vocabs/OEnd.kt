/*
 * Holds English nouns ending in "o" as plain word lists and turns each list into a VocabHandler
 * through VocabHandler.fromSingularByRule, paired with a suffix and either a number or null. The
 * nested objects only store the lists, and the three handler fields of OEnd read them when OEnd is
 * first initialized. OToOsEndings.value is built from its own literal list plus OToI.value, so
 * changes to OToI carry over to it.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

/**
 * Each handler here is created once and shared by every caller, because Kotlin initializes an
 * object a single time, on first access.
 */
object OEnd {
  /**
   * Holds the words that OToIMain is built from.
   */
  object OToI {
    /**
     * The list has eight entries, and all of them end in "o". Adding a word here also adds it to
     * OToOsEndings.value and so to oToOsEndingsVocab.
     */
    val value: List<String> = listOf("solo", "soprano", "basso", "alto", "contralto", "tempo", "piano", "virtuoso")
  }

  /**
   * Holds the words that oToOsMain is built from.
   */
  object OToOs {
    /**
     * Entries keep their written case, so "ISO" and "oto" are stored differently. Whether lookups
     * ignore case depends on VocabHandler.
     */
    val completeValue: List<String> = listOf("ado", "ISO", "NATO", "NCO", "NGO", "oto")
  }

  /**
   * Holds the larger list behind oToOsEndingsVocab.
   */
  object OToOsEndings {
    /**
     * OToI.value is appended at the end, so "solo", "piano" and the rest are known to both
     * OToIMain and oToOsEndingsVocab.
     */
    val value: List<String> =
            listOf(
                    "aficionado", "aggro", "albino", "allegro", "ammo", "Antananarivo", "archipelago",
                    "armadillo", "auto", "avocado", "Bamako", "Barquisimeto", "bimbo",
                    "bingo", "Biro", "bolero", "Bolzano", "bongo", "Boto", "burro", "Cairo",
                    "canto", "cappuccino", "casino", "cello", "Chicago", "Chimango",
                    "cilantro", "cochito", "coco", "Colombo", "Colorado", "commando",
                    "concertino", "contango", "credo", "crescendo", "cyano", "demo", "ditto",
                    "Draco", "dynamo", "embryo", "Esperanto", "espresso", "euro", "falsetto",
                    "Faro", "fiasco", "Filipino", "flamenco", "furioso", "generalissimo",
                    "Gestapo", "ghetto", "gigolo", "gizmo", "Greensboro", "gringo",
                    "Guaiabero", "guano", "gumbo", "gyro", "hairdo", "hippo", "Idaho",
                    "impetigo", "inferno", "info", "intermezzo", "intertrigo", "Iquico",
                    "jumbo", "junto", "Kakapo", "kilo", "Kinkimavo", "Kokako", "Kosovo",
                    "Lesotho", "libero", "libido", "libretto", "lido", "Lilo", "limbo",
                    "limo", "lineno", "lingo", "lino", "livedo", "loco", "logo", "lumbago",
                    "macho", "macro", "mafioso", "magneto", "magnifico", "Majuro", "Malabo",
                    "manifesto", "Maputo", "Maracaibo", "medico", "memo", "metro", "Mexico",
                    "micro", "Milano", "Monaco", "mono", "Montenegro", "Morocco", "Muqdisho",
                    "myo", "neutrino", "Ningbo", "octavo", "oregano", "Orinoco", "Orlando",
                    "Oslo", "panto", "Paramaribo", "Pardusco", "pedalo", "photo", "pimento",
                    "pinto", "pleco", "Pluto", "pogo", "polo", "poncho", "Porto-Novo",
                    "Porto", "pro", "psycho", "pueblo", "quarto", "Quito", "rhino",
                    "risotto", "rococo", "rondo", "Sacramento", "saddo", "sago", "salvo",
                    "Santiago", "Sapporo", "Sarajevo", "scherzando", "scherzo", "silo",
                    "sirocco", "sombrero", "staccato", "sterno", "stucco", "stylo", "sumo",
                    "Taiko", "techno", "terrazzo", "testudo", "timpano", "tiro", "tobacco",
                    "Togo", "Tokyo", "torero", "Torino", "Toronto", "torso", "tremolo",
                    "typo", "tyro", "ufo", "UNESCO", "vaquero", "vermicello", "verso",
                    "vibrato", "violoncello", "Virgo", "weirdo", "WHO", "WTO", "Yamoussoukro",
                    "yo-yo", "zero", "Zibo") + OToI.value
  }

  /**
   * This is the only handler here that adds "i". Its word list is a subset of OToOsEndings.value.
   */
  val OToIMain: VocabHandler = VocabHandler.fromSingularByRule(OToI.value, "i", 1)

  /**
   * Uses the same "s" suffix and null argument as oToOsEndingsVocab, so the two handlers differ
   * only in their word lists.
   */
  val oToOsMain: VocabHandler = VocabHandler.fromSingularByRule(OToOs.completeValue, "s", null)

  /**
   * The list is concatenated only once, when OToOsEndings is first touched, which happens here
   * while OEnd initializes.
   */
  val oToOsEndingsVocab: VocabHandler = VocabHandler.fromSingularByRule(OToOsEndings.value, "s", null)
}
