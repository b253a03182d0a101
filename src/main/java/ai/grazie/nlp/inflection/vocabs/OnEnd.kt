package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

object OnEnd {
  object OnToA {
    val unconditionalValue: List<String> =
        listOf("criterion", "perihelion", "aphelion", "phenomenon", "prolegomenon", "noumenon", "organon",
            "asyndeton", "hyperbaton")

    val classicValue: List<String> = listOf("oxymoron")
  }

  val onToAUnconditional: VocabHandler = VocabHandler.fromSingularByRule(OnToA.unconditionalValue, "a", 2)

  /**
   * Built with the same suffix and count as onToAUnconditional, so only the word list separates
   * the two handlers.
   */
  val OnToAClassic: VocabHandler = VocabHandler.fromSingularByRule(OnToA.classicValue, "a", 2)
}
