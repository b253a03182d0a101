/*
 * Lists plurals ending in "ves" whose singular keeps "ve", such as "valves", with capitalized
 * names kept apart.
 */
package ai.grazie.nlp.inflection.vocabs

object VesEnd {
  object VesToVe {
    val value: List<String> = listOf(
      "interweaves", "weaves", "olives", "bivalves", "dissolves", "resolves",
      "salves", "twelves", "valves"
    )
  }
  object VesToVeCase {
    val value: List<String> = listOf("Clives", "Palmolives")
  }
}
