/*
 * Loads a tagging model from raw bytes with the KInference engine and runs one prediction per
 * predict call. Construction goes through the companion invoke, which wraps the loaded model.
 * predict turns the two int lists into batched tensors, runs the wrapper in the caller's
 * coroutine, and copies the outputs into plain arrays.
 */
package ai.grazie.gec.local.network

import ai.grazie.utils.ki.TensorUtils
import io.kinference.core.KIEngine
import io.kinference.ndarray.arrays.FloatNDArray
import io.kinference.ndarray.arrays.IntNDArray
import io.kinference.ndarray.arrays.NumberNDArray
import io.kinference.ndarray.arrays.NumberNDArrayCore
import io.kinference.utils.PredictionConfigs

class GecTaggerNetwork(internal val network: GecTaggerModelWrapper<*>) {
    companion object {
        suspend operator fun invoke(data: ByteArray): GecTaggerNetwork =
            GecTaggerNetwork(GecTaggerModelWrapper(KIEngine.loadModel(data, true, PredictionConfigs.noAllocator)))
    }

    suspend fun predict(
        inputIds: List<Int>,
        attentionMask: List<Int>,
        confidence: Float,
        keepLabelIdx: Int,
        incorrectDTagIdx: Int,
    ): GecTaggerNetworkResult {
        // Both lists become single-batch long tensors, so the labels and probabilities that come
        // back describe that one sequence.
        val tensorInputIds = TensorUtils.createBatchedLongNDArray(inputIds) as NumberNDArrayCore
        val tensorAttentionMask = TensorUtils.createBatchedLongNDArray(attentionMask) as NumberNDArrayCore
        // The inference step is run directly in the calling coroutine
        val result = network.predictOnTensors<NumberNDArray>(
            tensorInputIds, tensorAttentionMask, confidence, keepLabelIdx, incorrectDTagIdx
        ) { block -> block() }

        // Only the first element of maxIncorrectProb is read, giving one value for the single
        // batched sequence.
        return GecTaggerNetworkResult(
            (result.labels as IntNDArray).array.toArray(),
            (result.probsBestLabels as FloatNDArray).array.toArray(),
            (result.maxIncorrectProb as FloatNDArray).array[0]
        )
    }
}
