/*
 * Lists Latin-style "-um" nouns whose plurals end in "a", split into an unconditional set and a
 * classic set.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

object UmEnd {
  object UmToA {
    val unconditionalValue:List<String> = listOf(
      "bacterium", "agendum", "desideratum", "erratum", "stratum", "datum",
      "ovum", "extremum", "candelabrum")

    val classicValue:List<String> = listOf(
      "maximum", "minimum", "momentum",
      "optimum", "quantum", "cranium", "curriculum", "dictum",
      "phylum", "aquarium", "compendium", "emporium", "encomium",
      "gymnasium", "honorarium", "interregnum", "lustrum", "memorandum",
      "millennium", "rostrum", "spectrum", "speculum", "stadium",
      "trapezium", "ultimatum", "medium", "vacuum", "velum", "consortium", "arboretum")
  }

  /**
   * Each list gets its own VocabHandler built with the same suffix "a" and argument 2.
   */
  val umToAClassic = VocabHandler.fromSingularByRule(UmToA.classicValue, "a", 2)

  /**
   * Only the word list differs from umToAClassic.
   */
  val umToAUnconditional = VocabHandler.fromSingularByRule(UmToA.unconditionalValue, "a", 2)
}
