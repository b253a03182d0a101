/*
 * Runs a token-tagging ONNX model on token ids and an attention mask, then reduces its two outputs
 * to per-token best labels, their probabilities, and the highest incorrect-tag probability over
 * the tokens. predictOnTensors runs predictLogits and all post-processing inside the caller's
 * outputWrapper, which decides how that work is executed and what arrays come back. The three
 * results are returned in a fixed order and destructured by position. LabelsTensorResult carries
 * them, and its close releases them.
 */
package ai.grazie.gec.local.network

import ai.grazie.utils.ki.TensorUtils
import io.kinference.data.ONNXData
import io.kinference.model.Model
import io.kinference.ndarray.arrays.NumberNDArray
import io.kinference.ndarray.arrays.PadMode
import io.kinference.ndarray.arrays.slice

class GecTaggerModelWrapper<T : ONNXData<*, *>>(
    private val network: Model<T>
) {
    suspend fun <V : NumberNDArray> predictOnTensors(
        inputIds: NumberNDArray,
        attentionMask: NumberNDArray,
        confidence: Float,
        keepLabelIdx: Int,
        incorrectDTagIdx: Int,
        outputWrapper: suspend (getResult: suspend () -> Array<V>) -> Array<V>
    ): LabelsTensorResult<V> {
        val (labels, probsBestLabels, maxIncorrectProb) = outputWrapper {
            val logits = predictLogits(inputIds, attentionMask)
            // The last axis is the label count, which sets the length of the bias vector.
            val hiddenSize = logits.labels.shape[2]
            val probsLabels = logits.labels.softmax(-1)
            val probsDTags = logits.dTags.softmax(-1)

            // Add the confidence bias to the probability of the "keep" label only
            val labelsWithConfidence = if (confidence > 0) {
                // Padding places the confidence at keepLabelIdx and zeros elsewhere: with
                // hiddenSize 5 and keepLabelIdx 1, pads are 1 before and 3 after, giving [0, c, 0,
                // 0, 0], which is broadcast over every token.
                val confidenceTensor = (TensorUtils.create1DFloatArray(confidence)).pad(
                    pads = arrayOf(
                        keepLabelIdx to hiddenSize - keepLabelIdx - 1
                    ),
                    mode = PadMode.CONSTANT
                ) as NumberNDArray
                probsLabels + confidenceTensor
            } else probsLabels

            // Argmax runs after the bias, so a large enough confidence makes "keep" win for a
            // token.
            val labels = labelsWithConfidence.argmax(-1, false)
            val probsBestLabels = labelsWithConfidence.max(-1, keepDims = false)
            val incorrect = probsDTags.slice(intArrayOf(0, 0, incorrectDTagIdx)) as NumberNDArray
            // Axis -2 is the token axis, so this yields one value per sequence.
            val maxIncorrectProb = incorrect.max(-2, keepDims = false)
            @Suppress("UNCHECKED_CAST")
            arrayOf(labels, probsBestLabels, maxIncorrectProb) as Array<V>
        }

        return LabelsTensorResult(
            labels = labels,
            probsBestLabels = probsBestLabels,
            maxIncorrectProb = maxIncorrectProb
        )
    }

    private suspend fun predictLogits(
        inputIds: NumberNDArray,
        attentionMask: NumberNDArray
    ): LogitsTensorResult {
        val datas = listOf(
            inputIds.asTensor("input_ids"),
            attentionMask.asTensor("attention_mask")
        )
        // Destructuring assumes the first output is the label logits and the second is the
        // detection-tag logits.
        val (lm, dt) = network.predict(datas).values.map { it.data }
        return LogitsTensorResult(labels = lm as NumberNDArray, dTags = dt as NumberNDArray)
    }

    private data class LogitsTensorResult(
        val labels: NumberNDArray,
        val dTags: NumberNDArray
    )

    data class LabelsTensorResult<T : NumberNDArray>(
        val labels: T,
        val probsBestLabels: T,
        val maxIncorrectProb: T
    ) {
        suspend fun close() {
            labels.close()
            probsBestLabels.close()
            maxIncorrectProb.close()
        }
    }
}
