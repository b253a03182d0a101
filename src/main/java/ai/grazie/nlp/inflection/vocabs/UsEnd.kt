/*
 * Sorts nouns ending in "us" into those given an "i" plural and those left unchanged, and wraps
 * each list in a VocabHandler.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler

object UsEnd {
  object UsToI {
    val unconditionalValue: List<String> = listOf(
      "alumnus", "alveolus", "bacillus", "bronchus", "locus",
      "nucleus", "stimulus", "meniscus", "sarcophagus"
    )
    val classicValue: List<String> = listOf(
      "focus", "radius", "genius", "incubus", "succubus", "nimbus",
      "fungus", "nucleolus", "stylus", "torus", "umbilicus",
      "uterus", "hippopotamus", "cactus"
    )
  }

  object UsToUs {
    val value: List<String> = listOf(
      "status", "apparatus", "prospectus", "sinus", "hiatus",
      "impetus", "plexus"
    )
  }

  /**
   * Every word passed here ends in the two letters "us", which matches the count 2 given with the
   * suffix "i". Classic and unconditional words get separate handlers built with the same
   * arguments.
   */
  val usToIClassic = VocabHandler.fromSingularByRule(UsToI.classicValue, "i", 2)
  val usToIUnconditional = VocabHandler.fromSingularByRule(UsToI.unconditionalValue, "i", 2)
  val usToUs = VocabHandler.fromUnchanging(UsToUs.value)
}
