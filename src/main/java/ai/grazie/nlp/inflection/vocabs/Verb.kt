/*
 * Holds verb forms for agreement with plural subjects. These are maps from a form to its plural
 * present form, plus regex alternation strings made by joining words with "|" and wrapping the
 * result with enclose.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.enclose

object Verb {
  /**
   * Repeated keys collapse into one entry, since a later pair overwrites an earlier one. Each
   * repeat carries the same value, so lookups are unaffected, and "is" or "am" both give "are".
   */
  val toPluralVerbIrregular = hashMapOf(
    "am" to "are",
    "are" to "are",
    "is" to "are",
    "was" to "were",
    "were" to "were",
    "was" to "were",
    "have" to "have",
    "have" to "have",
    "has" to "have",
    "do" to "do",
    "do" to "do",
    "does" to "do"
  )

  val toPluralVerbAmbiguous = hashMapOf(
    "act" to "act",
    "act" to "act",
    "acts" to "act",
    "blame" to "blame",
    "blame" to "blame",
    "blames" to "blame",
    "can" to "can",
    "can" to "can",
    "can" to "can",
    "must" to "must",
    "must" to "must",
    "must" to "must",
    "fly" to "fly",
    "fly" to "fly",
    "flies" to "fly",
    "copy" to "copy",
    "copy" to "copy",
    "copies" to "copy",
    "drink" to "drink",
    "drink" to "drink",
    "drinks" to "drink",
    "fight" to "fight",
    "fight" to "fight",
    "fights" to "fight",
    "fire" to "fire",
    "fire" to "fire",
    "fires" to "fire",
    "like" to "like",
    "like" to "like",
    "likes" to "like",
    "look" to "look",
    "look" to "look",
    "looks" to "look",
    "make" to "make",
    "make" to "make",
    "makes" to "make",
    "reach" to "reach",
    "reach" to "reach",
    "reaches" to "reach",
    "run" to "run",
    "run" to "run",
    "runs" to "run",
    "sink" to "sink",
    "sink" to "sink",
    "sinks" to "sink",
    "sleep" to "sleep",
    "sleep" to "sleep",
    "sleeps" to "sleep",
    "view" to "view",
    "view" to "view",
    "views" to "view",
  )

  object ToPlural {
    // Alternatives include the ".*"-prefixed endings and whole words from UnInflected, every
    // irregular plural key, and three patterns: "(.*[csx])is" for words like "axis", "(.*)ceps"
    // for "biceps", and "[A-Z].*s" for capitalized words ending in "s". The "!!" throws if
    // pluralToSingular is null.
    val toPluralVerbSpecial = enclose((listOf(
      SEnd.completeVocab.matchingVocab
    ) + UnInflected.toSingularUninflected + Irregular.irregularsMain.pluralToSingular!!.keys.toList() + listOf(
      "(.*[csx])is", "(.*)ceps", "[A-Z].*s"
    )).joinToString("|"))
  }

  /**
   * Alternatives follow HashMap iteration order, not the order the pairs are listed in.
   */
  val toPluralAmbigiousVerbs: String = enclose(toPluralVerbAmbiguous.keys.toList().joinToString("|"))
  val toPluralIrregularNonPress = listOf("did", "had", "ate", "made", "put", "spent", "fought", "sank", "gave", "sought", "shall", "could", "ought", "should")
  val toPluralVerbAmbiguousNonPres = enclose(listOf("thought", "saw", "bent", "will", "might", "cut").joinToString("|"))
}
