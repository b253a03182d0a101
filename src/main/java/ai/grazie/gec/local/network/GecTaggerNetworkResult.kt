/*
 * Plain output of one prediction: per-position labels, best-label probabilities, and one scalar.
 */
package ai.grazie.gec.local.network

data class GecTaggerNetworkResult(
    val labels: IntArray,
    val probsBestLabels: FloatArray,
    val maxIncorrectProb: Float
)
