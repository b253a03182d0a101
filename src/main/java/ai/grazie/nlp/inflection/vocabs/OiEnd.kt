/*
 * Lists capitalised plurals ending in "ois" whose singular keeps the "oi".
 */
package ai.grazie.nlp.inflection.vocabs

object OiEnd {
  object OisToOi {
    val value: List<String> = listOf("Bolshois", "Hanois")
  }
}
