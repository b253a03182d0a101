/*
 * Turns a text into a normalized text; the punctuation implementation keeps its length.
 */
package ai.grazie.nlp.utils.normalization

interface Normalizer {
    fun normalize(text: String): String
}
