/*
 * Holds English pronoun tables that map singular forms to plural ones for the nominative case
 * (possessives included) and the accusative case, then derives reverse plural-to-singular maps
 * from them. Property initializers run in declaration order before the init block, so both forward
 * maps exist when the reverse maps are built.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.classifyBySize
import ai.grazie.nlp.inflection.enclose

object Pronoun {
  val genders = listOf("neuter", "feminine", "masculine", "gender-neutral", "feminine or masculine", "masculine or feminine")

  val toPluralNom = hashMapOf(
    "i"        to "we",
    "myself"   to "ourselves",
    "you"      to "you",   "yourself" to "yourselves",
    "she"      to "they",  "herself"  to "themselves",
    "he"       to "they",  "himself"  to "themselves",
    "it"       to "they",  "itself"   to "themselves",
    "they"     to "they",  "themself" to "themselves",

    "mine"     to "ours",
    "yours"    to "yours", "hers"  to "theirs",
    "his"      to "theirs","its"   to "theirs",
    "theirs"   to "theirs"
  )

  /**
   * Unlike toPluralNom, this holds only object forms, with no possessives.
   */
  val toPluralAcc = hashMapOf(
    "me"       to "us",
    "myself"   to "ourselves",
    "you"      to "you",   "yourself" to "yourselves",
    "her"      to "them",  "herself"  to "themselves",
    "him"      to "them",  "himself"  to "themselves",
    "it"       to "them",  "itself"   to "themselves",
    "them"     to "them", "themself" to "themselves"
  )
  /**
   * Joins every accusative key into one "|"-separated alternation, e.g. "me|myself|…".
   */
  val toPluralAccKeys = enclose(toPluralAcc.keys.joinToString("|"))
  val toPluralAccKeysGroupedBySize = classifyBySize(toPluralAcc.keys.toList())

  /**
   * Keyed by case name, "nom" or "acc", and filled only in the init block below.
   */
  val toSingularPron: HashMap<String, MutableMap<String, String>> = HashMap()

  init {
    // reverse lookups: plural form -> singular form
    toSingularPron["nom"] = toPluralNom.entries.associateBy({ it.value }, { it.key }) as MutableMap<String, String>
    // "we" only comes from the lowercase key "i", so this keeps the mapping but capitalizes the
    // result.
    toSingularPron["nom"]!!["we"] = "I"
    // Several singulars share a plural (her, him, it and them all give "them"), so associateBy
    // keeps just one key, chosen by HashMap iteration order.
    toSingularPron["acc"] = toPluralAcc.entries.associateBy({ it.value }, { it.key }) as MutableMap<String, String>
    enclose(toSingularPron["acc"]!!.keys.toList().joinToString("|"))
    classifyBySize(toSingularPron["acc"]!!.keys.toList())
  }
}
