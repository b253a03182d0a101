/*
 * Builds regex fragments for the article "a" and the article "an": explicit word lists and ordinal
 * patterns are joined with "|" and passed to enclose.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.enclose

object Abbreviation {
    /**
     * The string holds literal spaces and a newline between alternatives. Its leading negative
     * lookahead rejects the listed starts, and then one of FHLMNRSX followed by an uppercase
     * letter must match.
     */
    val apprev = "(?! FJO | [HLMNS]Y.  | RY[EO] | SQU \n        | ( F[LR]? | [HL] | MN? | N | RH? | S[CHKLMNPTVW]? | X(YL)?) [AEIOU]) \n        [FHLMNRSX][A-Z]"

    val cons = "y(b[lor]|cl[ea]|fere|gg|p[ios]|rou|tt)"

    val explicitA = enclose(
        listOf(
            "unabomber",
            "unanimous",
            "US",
        ).joinToString("|")
    )

    val explicitAn = enclose(
        listOf(
            "euler",
            "hour(?!i)",
            "heir",
            "honest",
            "hono[ur]",
            "mpeg",
        ).joinToString("|")
    )

    val ordinalA = enclose(
        listOf(
            "[bcdgjkpqtuvwyz]-?th",
        ).joinToString("|")
    )

    val ordinalAn = enclose(
        listOf(
            "[aefhilmnorsx]-?th",
        ).joinToString("|")
    )
}
