/*
 * Holds nouns whose form does not change between singular and plural, split by direction and by
 * whether an entry is a whole word, an ending or a capitalized name. The top-level values merge
 * these lists into regex strings and into two VocabHandler instances.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

object UnInflected {
  object ToPlural {
    object Herd {
      val value: List<String> = listOf(
        "wildebeest", "swine", "eland", "bison", "buffalo", "elk", "rhinoceros", "zucchini", "caribou",
        "dace", "grouse", "guinea fowl", "guinea-fowl", "haddock", "hake", "halibut", "herring", "mackerel",
        "pickerel", "pike", "roe", "seed", "shad", "snipe", "teal", "turbot", "water fowl", "water-fowl"
      )
    }
    object Caps {
      val value: List<String> = listOf(
        "Portuguese", "Amoyese", "Borghese", "Congoese", "Faroese", "Foochowese", "Genevese",
        "Genoese", "Gilbertese", "Hottentotese", "Kiplingese", "Kongoese", "Lucchese", "Maltese",
        "Nankingese", "Niasese", "Pekingese", "Piedmontese", "Pistoiese", "Sarawakese", "Shavese",
        "Vermontese", "Wenchowese", "Yengeese"
      )
    }
    /**
     * Entries are endings rather than whole words, so "fish" stands for any word ending in it,
     * such as "swordfish".
     */
    object Endings {
      val value: List<String> = listOf("fish", "deer", "sheep", "nese", "rese", "lese", "mese", "pox", "craft")
    }
    object Complete {
      val value: List<String> = listOf(
        "tuna", "salmon", "mackerel", "trout", "bream", "sea-bass", "sea bass", "carp",
        "cod", "flounder", "whiting", "moose", "graffiti", "djinn", "samuri", "offspring",
        "pence", "quid", "hertz"
      )
    }
  }
  object ToSingular {
    object Endings {
      /**
       * Both entries are suffixes; in toSingularUninflected each gets a leading ".*", so "ois"
       * becomes ".*ois", matching "bourgeois" and, since ".*" may match nothing, "ois" itself.
       */
      val value: List<String> = listOf("ois", "measles")
    }
    object Complete {
      val value: List<String> = listOf(
        "breeches", "britches", "pajamas", "pyjamas", "clippers", "gallows",
        "hijinks", "headquarters", "pliers", "scissors", "testes", "herpes",
        "pincers", "shears", "proceedings", "trousers", "cantus", "coitus", "nexus",
        "contretemps", "corps", "debris", "siemens", "mumps", "diabetes",
        "jackanapes", "series", "species", "subspecies", "rabies", "chassis",
        "innings", "news", "mews", "haggis"
      )
    }
  }

  // Endings become regex patterns matching any word with that suffix
  val toSingularUninflected: List<String> = ToSingular.Complete.value + ToSingular.Endings.value.map { ".*${it}" }
  /**
   * Plural-direction endings come first, then singular ones, all in one handler.
   */
  val endingsMain: VocabHandler = VocabHandler.fromUnchanging(ToPlural.Endings.value + ToSingular.Endings.value)
  /**
   * Joins the whole-word lists of both directions, so "moose" and "news" share one handler.
   */
  val completeMain: VocabHandler = VocabHandler.fromUnchanging(ToPlural.Complete.value + ToSingular.Complete.value)
}
