package ai.grazie.code.features.repomap

import ai.grazie.code.ml.common.strings.JaccardSimilarity
import ai.grazie.code.ml.common.strings.tokenize

/**
 * Defines a scoring function to calculate similarity between label tokens and a target using Jaccard distance.
 *
 * The resulting score is weighted by multiplying it with a given factor.
 *
 * @property targetTokenized The tokenized target string.
 * @property factor The weight factor for the resulting score.
 */
private class JaccardLabelScore(val targetTokenized: String, val factor: Double) : (String) -> Double {
  override fun invoke(label: String): Double {
    // Label tokens are joined with single spaces, so the Jaccard similarity works on the whole
    // joined string.
    val labelTokenized = label.tokenize().joinToString(" ")
    // Scaling by factor lets this score be weighted against other label scores.
    return JaccardSimilarity.calculate(labelTokenized, targetTokenized) * factor
  }
}
