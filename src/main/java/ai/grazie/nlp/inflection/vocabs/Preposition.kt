/*
 * Prepositions for plural rules, a copy grouped through classifyBySize, and a regex that splits
 * compounds built as word, preposition, "a", word.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.classifyBySize

object Preposition {
  val toPluralPrep: List<String> =
          listOf(
              "about", "above", "across", "after", "among", "around", "at", "athwart", "before", "behind", "below",
              "beneath", "beside", "besides", "between", "betwixt", "beyond", "but", "by", "during",
              "except", "for", "from", "in", "into", "near", "of", "off", "on", "onto", "out", "over", "since",
              "till", "to", "under", "until", "unto", "upon", "with"
          )

  /**
   * Adds "de", "du" and "da"; only the grouping below uses this list, while the compound regex
   * uses toPluralPrep.
   */
  val toPluralListDa: List<String> = toPluralPrep + listOf("de", "du", "da")

  val toPluralPrepGroupedBySize: HashMap<Int, Set<String>> = classifyBySize(toPluralListDa)

  /**
   * For "jack-in-a-box", group 1 is "jack", group 2 is "-in-" and group 3 is "box".
   */
  val toPluralPrepDualCompound: String =
          "(.*?)((?:-|\\s+)(?:${toPluralPrep.joinToString("|")})(?:-|\\s+))a(?:-|\\s+)(.*)"
}
