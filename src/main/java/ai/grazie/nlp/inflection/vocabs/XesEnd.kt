/*
 * Lists plurals in "-xes" whose singular ends in "-xe", such as "pickaxes".
 */
package ai.grazie.nlp.inflection.vocabs

object XesEnd {

    object XesToXe {
        val value = listOf("annexes", "axes", "deluxes", "pickaxes")
    }
}
