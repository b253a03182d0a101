package ai.grazie.code.features.repomap

import ai.grazie.code.ml.common.strings.DiceSimilarity
import ai.grazie.code.ml.common.strings.tokenize

/**
 * Defines a scoring function to calculate similarity between label tokens and a target.
 *
 * The resulting score is weighted by multiplying it with a given factor.
 *
 * @property targetTokenized The tokenized target string.
 * @property factor The weight factor for the resulting score.
 */
private class DiceLabelScore(val targetTokenized: String, val factor: Double) : (String) -> Double {
  override fun invoke(label: String): Double {
    // Label tokens are joined with single spaces so the label is compared as one string against
    // targetTokenized.
    val labelTokenized = label.tokenize().joinToString(" ")
    // The similarity is scaled by factor, so a factor of zero scores every label as zero.
    return DiceSimilarity.calculate(labelTokenized, this@DiceLabelScore.targetTokenized) * factor
  }
}
