/*
 * Lists "-sses" plurals whose singulars end in "-sse", with capitalized names kept in their own
 * list.
 */
package ai.grazie.nlp.inflection.vocabs

object SsesEnd {
  object SsesToSse {
    val value = listOf("bouillabaisses", "crevasses", "demitasses", "impasses", "mousses", "posses")
  }

  object SsesToSseCase {
    val value = listOf("Hesses", "Jesses", "Larousses", "Matisses")

  }
}
