/*
 * Lists plural nouns ending in "uses" whose singular keeps the final "e", such as "causes" for
 * "cause". Capitalized names are held in their own list.
 */
package ai.grazie.nlp.inflection.vocabs

object UseEnd {
  object UsesToUse {
    val value: List<String> = listOf(
      "abuses", "applauses", "blouses", "carouses", "causes", "chartreuses", "clauses",
      "contuses", "douses", "excuses", "fuses", "grouses", "hypotenuses", "masseuses",
      "menopauses", "misuses", "muses", "overuses", "pauses", "peruses", "profuses",
      "recluses", "reuses", "ruses", "souses", "spouses", "suffuses", "transfuses", "uses"
    )
  }

  object UsesToUseCase {
    val value: List<String> = listOf("Betelgeuses", "Duses", "Meuses", "Syracuses", "Toulouses")
  }
}
