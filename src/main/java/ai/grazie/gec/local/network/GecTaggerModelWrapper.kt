/*
 * Runs a two-output ONNX tagging network through KInference and turns its logits into per-token
 * label decisions. predictOnTensors passes the input ids and attention mask to predictLogits and
 * applies softmax to both outputs. It can add a confidence bias to the keep label, then takes the
 * argmax and max for each token. It also finds the highest incorrect-tag probability across the
 * sequence. All tensor work runs inside the caller's outputWrapper, and the caller releases the
 * returned tensors through LabelsTensorResult.close.
 */
package ai.grazie.gec.local.network

import ai.grazie.utils.ki.TensorUtils
import io.kinference.core.data.tensor.asTensor
import io.kinference.data.ONNXData
import io.kinference.model.Model
import io.kinference.ndarray.arrays.NumberNDArray
import io.kinference.ndarray.arrays.NumberNDArrayCore
import io.kinference.ndarray.arrays.PadMode
import io.kinference.ndarray.arrays.slice
import io.kinference.utils.Closeable

public class GecTaggerModelWrapper<T : ONNXData<*, *>>(
    private val network: Model<T>,
) {
    /**
     * Holds the three result tensors owned by the caller; close casts each one to Closeable, so
     * each must implement it.
     */
    public data class LabelsTensorResult<T : NumberNDArray>(
        val labels: T,
        val probsBestLabels: T,
        val maxIncorrectProb: T,
    ) {
        public suspend fun close() {
            (labels as Closeable).close()
            (probsBestLabels as Closeable).close()
            (maxIncorrectProb as Closeable).close()
        }
    }

    private data class LogitsTensorResult(
        val labels: NumberNDArray,
        val dTags: NumberNDArray,
    )

    @Suppress("unchecked_cast")
    public suspend fun <V : NumberNDArray> predictOnTensors(
        inputIds: NumberNDArrayCore,
        attentionMask: NumberNDArrayCore,
        confidence: Float,
        keepLabelIdx: Int,
        incorrectDTagIdx: Int,
        outputWrapper: suspend (suspend () -> Array<V>) -> Array<V>,
    ): LabelsTensorResult<V> {
        val (labelsResult, probsResult, maxIncorrectProbsResult) = outputWrapper {
            val predictionOutput = predictLogits(inputIds, attentionMask)

            // The size of the third axis is the label count, which sets how far the confidence
            // value is padded.
            val hiddenSize = predictionOutput.labels.shape[2]
            val probsLabels = predictionOutput.labels.softmax(-1)
            val probsDTags = predictionOutput.dTags.softmax(-1)

            // Adds the confidence bias to the "keep" label only
            val labelsWithConfidence = if (confidence > 0.0) {
                // For example, with hiddenSize 5 and keepLabelIdx 0 the pad is 0 before and 4
                // after. The one-element tensor becomes [c,0,0,0,0], and broadcasting adds c to
                // the keep column of every token.
                val pads = arrayOf(
                    keepLabelIdx to (hiddenSize - keepLabelIdx - 1),
                )
                val confidenceTensor = TensorUtils.create1DFloatArray(confidence)
                    .pad(pads, PadMode.CONSTANT) as NumberNDArray
                probsLabels + confidenceTensor
            } else {
                probsLabels
            }

            val labels = labelsWithConfidence.argmax(-1, keepDims = false)
            // This is the biased maximum, so when confidence is positive it can exceed 1.
            val probsBestLabels = labelsWithConfidence.max(-1, keepDims = false)

            // The slice starts the last axis at incorrectDTagIdx, and max over axis -2 reduces
            // across tokens.
            val maxIncorrectProbs = probsDTags
                .slice(intArrayOf(0, 0, incorrectDTagIdx))
                .max(-2, keepDims = false)

            return@outputWrapper arrayOf(labels, probsBestLabels, maxIncorrectProbs) as Array<V>
        }

        val labelsResultTyped = labelsResult as V
        val probsResultTyped = probsResult as V
        val maxIncorrectProbsResultTyped = maxIncorrectProbsResult as V

        return LabelsTensorResult(
            labels = labelsResultTyped,
            probsBestLabels = probsResultTyped,
            maxIncorrectProb = maxIncorrectProbsResultTyped,
        )
    }

    @Suppress("unchecked_cast")
    private suspend fun predictLogits(
        inputIds: NumberNDArrayCore,
        attentionMask: NumberNDArrayCore,
    ): LogitsTensorResult {
        // The tensor names must match the model's input names.
        val inputs = listOf(
            inputIds.asTensor("input_ids") as T,
            attentionMask.asTensor("attention_mask") as T,
        )

        val result = network.predict(inputs)
            .map { it.value.data }

        // Reads the label logits from output 0 and the detection-tag logits from output 1.
        return LogitsTensorResult(
            labels = result[0] as NumberNDArray,
            dTags = result[1] as NumberNDArray,
        )
    }
}
