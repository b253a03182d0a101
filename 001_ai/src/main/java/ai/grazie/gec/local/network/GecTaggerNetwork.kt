/*
 * Loads a tagger model from raw bytes and runs it. The companion invoke wraps the KIEngine model.
 * predict batches the ids and mask into tensors, runs the wrapper, and copies the labels, their
 * probabilities and one incorrect-probability score into a plain result.
 */
package ai.grazie.gec.local.network

import ai.grazie.utils.ki.TensorUtils
import io.kinference.core.KIEngine
import io.kinference.ndarray.arrays.FloatNDArray
import io.kinference.ndarray.arrays.IntNDArray
import io.kinference.utils.PredictionConfigs

class GecTaggerNetwork(internal val network: GecTaggerModelWrapper<*>) {

    suspend fun predict(
        inputIds: List<Int>,
        attentionMask: List<Int>,
        confidence: Float,
        keepLabelIdx: Int,
        incorrectDTagIdx: Int
    ): GecTaggerNetworkResult {
        val tensorInputIds = TensorUtils.createBatchedLongNDArray(inputIds)
        val tensorAttentionMask = TensorUtils.createBatchedLongNDArray(attentionMask)

        val outputs = network.predictOnTensors(
            tensorInputIds,
            tensorAttentionMask,
            confidence,
            keepLabelIdx,
            incorrectDTagIdx
        ) { it() }

        // The casts expect integer labels and float probabilities, and other output types throw
        // ClassCastException. Only element 0 of maxIncorrectProb is read.
        return GecTaggerNetworkResult(
            (outputs.labels as IntNDArray).array.toArray(),
            (outputs.probsBestLabels as FloatNDArray).array.toArray(),
            (outputs.maxIncorrectProb as FloatNDArray).array.get(0)
        )
    }


    companion object {

        suspend operator fun invoke(data: ByteArray): GecTaggerNetwork {
            val model = KIEngine.loadModel(data, true, PredictionConfigs.noAllocator)
            val wrappedModel = GecTaggerModelWrapper(model)
            return GecTaggerNetwork(wrappedModel)
        }
    }
}
