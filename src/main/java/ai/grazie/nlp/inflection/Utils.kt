package ai.grazie.nlp.inflection

/**
 * Converts a list of words into a regex alternation of their stems,
 * cutting cutPoint + 1 last characters from each word.
 *
 * @param cutPoint cut point index
 * @param words list of words
 * @return created regex
 */
fun joinStem(cutPoint: Int, words: List<String>): String {
    // Each word loses cutPoint + 1 trailing characters, so cutPoint 0 still drops one. For
    // example, cutPoint 1 with "cats" and "dogs" gives "(?:ca|do)". A word shorter than cutPoint +
    // 1 throws, and an empty list gives "(?:)".
    return enclose(words.joinToString(separator = "|") { it.substring(0, it.length - cutPoint - 1) })
}

/**
 * Embeds a regex alternation in a non-capturing group of the most general form.
 * Used to wrap alternations.
 *
 * @param string input string to enclose
 * @return string enclosed in a non-capturing regex group
 */
fun enclose(string: String): String {
    return "(?:$string)"
}

/**
 * Creates list of words replacing siendingsize number of last characters of each source word with the given ending
 *
 * @param lst list of words to change
 * @param plending ending
 * @param siendingsize source ending size (for removing the end of original word)
 * @return modified list of words with the given ending
 */
fun makePlSiList(lst: List<String>, plending: String, siendingsize: Int?): List<String> {
    // A null size removes nothing. For example, "city" with "ies" and size 1 gives "cities". A
    // size larger than a word's length throws.
    return lst.map { it.substring(0, it.length - (siendingsize ?: 0)) + plending }
}

/**
 * Classify a list of words by their length.
 *
 * @param lst list of words
 * @return hash map, where key is number of words length and value is set of words with length equal to key
 */
fun classifyBySize(lst: List<String>): HashMap<Int, Set<String>> {
    val output = HashMap<Int, Set<String>>()
    for (word in lst) {
        // The cast holds because every set stored below is created mutable. Repeated words
        // collapse into one entry of their set.
        if (output.keys.contains(word.length)) {
            (output[word.length] as MutableSet<String>?)?.add(word)
        } else {
            output[word.length] = mutableSetOf(word)
        }
    }
    return output
}
