/*
 * Maps articles, demonstratives and possessives to their plural forms, and builds regex stems that
 * match a word only when a given postfix word follows it.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.enclose

object Adj {
    private val toPluralPostfixAdjDefn = hashMapOf(
        "general" to listOf(
            "(?!major|lieutenant|brigadier|adjutant|.*star)\\S+"
        ),
        "martial" to listOf("court"),
        "force" to listOf("pound"),
    )

    val toPluralSpecial = hashMapOf(
        "a" to "some",
        "an" to "some",
        "this" to "these",
        "that" to "those",
    )

    val toPluralSpacialKeys = enclose(toPluralSpecial.keys.toList().joinToString("|"))

    val toPluralAdjPoss = hashMapOf(
        "my" to "our",
        "your" to "your",
        "its" to "their",
        "her" to "their",
        "his" to "their",
        "their" to "their",
    )

    val toPluralAdjPossKeys = enclose(toPluralAdjPoss.keys.toList().joinToString("|"))

    val toPluralPostfixAdj = hashMapOf<String,String>()
    var toPluralPostfixAdjStems = ""

    /**
     * Kotlin runs initializers in textual order, so the fields above already exist when this block
     * runs. For example, with "general", the word "attorney" matches \S+ and the lookahead needs
     * "-general" or " general" next, while "major" is rejected.
     */
    init {
        // Each stem pattern only matches when followed by its postfix word
        toPluralPostfixAdjDefn.forEach { (k, v) ->
            toPluralPostfixAdj[k] = enclose(
                enclose(v.joinToString("|")) + "(?=(?:-|\\s+)" + k + ")"
            )
        }
        // The alternation order follows HashMap iteration. The last group captures the rest of the
        // text.
        toPluralPostfixAdjStems = "(" + toPluralPostfixAdj.values.toList().joinToString("|") + ")(.*)"
    }
}
