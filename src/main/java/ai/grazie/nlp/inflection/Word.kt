package ai.grazie.nlp.inflection

/**
 * Class represent a text word
 *
 * @property word the original word
 * @property lower lower case of the given word
 * @property splitted the word split by spaces
 *
 * @param word word to handle
 */
class Word(val word: String) {
    /**
     * lowercase() does not depend on the default locale.
     */
    val lower: String = word.lowercase()
    /**
     * Splits on single spaces only, so consecutive spaces yield empty strings.
     */
    val splitted: List<String> = word.split(" ")
}
