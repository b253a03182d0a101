package ai.grazie.code.features.repomap

import ai.grazie.code.ml.common.strings.EditexSimilarity
import ai.grazie.code.ml.common.strings.tokenize

/**
 * Defines a scoring function to determine the similarity between label tokens and a target using Editex distance.
 *
 * The final score incorporates a weighting factor to adjust the importance of this score.
 *
 * @property targetTokenized The tokenized target string.
 * @property factor The weight factor for the resulting score.
 */
private class EditexLabelScore(val targetTokenized: String, val factor: Double) : (String) -> Double {
  override fun invoke(label: String): Double {
    // The label is re-tokenized on every call and joined with single spaces before comparison with
    // targetTokenized.
    val labelTokenized = label.tokenize().joinToString(" ")
    // The Editex similarity is multiplied by factor; for example, a similarity of 0.5 with factor
    // 2.0 gives 1.0.
    return EditexSimilarity.calculate(labelTokenized, targetTokenized) * factor
  }
}
