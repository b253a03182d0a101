/*
 * English number-word tables: ordinal suffixes by number, cardinal-to-ordinal word endings, and
 * names for digits, teens, tens and powers of a thousand, each list indexed by value.
 */
package ai.grazie.nlp.inflection.vocabs

import ai.grazie.nlp.inflection.enclose

object Numbers {
  /**
   * Keys are 0 to 9 plus 11, 12 and 13, which take "th" even though they end in 1, 2 or 3; 10 has
   * no key.
   */
  val nth: HashMap<Int, String> = hashMapOf(
      0 to "th", 1 to "st", 2 to "nd", 3 to "rd", 4 to "th", 5 to "th", 6 to "th", 7 to "th", 8 to "th",
      9 to "th", 11 to "th", 12 to "th", 13 to "th"
  )

  val ordinal: HashMap<String, String> = hashMapOf(
          "ty" to "tieth", "one" to "first", "two" to "second", "three" to "third",
          "five" to "fifth", "eight" to "eighth", "nine" to "ninth", "twelve" to "twelfth"
  )

  /**
   * HashMap key order is unspecified, so the order of alternatives here is not fixed.
   */
  val ordinalSuff: String = enclose(ordinal.keys.joinToString(separator = "|"))

  val unit: List<String> =
      listOf("", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine")

  val teen: List<String> =
      listOf("ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
              "seventeen", "eighteen", "nineteen")

  /**
   * Indices 0 and 1 are empty; ten to nineteen come from teen instead.
   */
  val ten: List<String> =
          listOf("", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
                  "eighty", "ninety")

  val mill: List<String> = listOf(" ", " thousand", " million", " billion", " trillion", " quadrillion",
          " quintillion", " sextillion", " septillion", " octillion", " nonillion", " decillion")
}
