/*
 * Builds pluralization vocabularies for singulars ending in s that take "es", joining its own word
 * and ending lists with the IsEnd lists. Object properties initialize in declaration order, so
 * both combined lists exist before the two handlers and the init block read them.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.VocabHandler
import ai.grazie.nlp.inflection.enclose

object SEnd {
  object SToEs {
    val value = listOf(
      "acropolis", "aegis", "alias", "asbestos", "bathos", "bias", "bronchitis", "bursitis",
      "caddis", "cannabis", "canvas", "chaos", "cosmos", "dais", "digitalis", "epidermis",
      "ethos", "eyas", "gas", "glottis", "hubris", "ibis", "lens", "mantis", "marquis",
      "metropolis", "pathos", "pelvis", "polis", "rhinoceros", "sassafras", "trellis")
  }
  object Endings {
    val value = listOf("ss", "us")
  }
  private val SToEsComplete = SToEs.value + IsEnd.IsToIdes.value
  /**
   * Each ending also becomes a regex suffix in the init pattern, for example "ss" gives ".*ss".
   */
  private val SToEsEndings = Endings.value + IsEnd.IsToIdesEndings.value
  val completeVocab = VocabHandler.fromSingularByRule(SToEsComplete, "es", null)
  /**
   * Built from the bare ending fragments, so "us" itself is a singular here.
   */
  val endingsVocab = VocabHandler.fromSingularByRule(SToEsEndings, "es", null)

  // matches the complete words, any word with one of the endings, and capitalized plurals
  init { completeVocab.matchingVocab = enclose((SToEsComplete + SToEsEndings.map { ".*$it" } + listOf("[A-Z].*es")).joinToString("|")) }
}
