/*
 * Runs a loaded ONNX model on the KInference core backend and turns three NDArray inputs into a
 * PairwiseArcsWithRelations. The companion invoke builds the wrapper from raw model bytes. predict
 * names the inputs as tensors, runs the model and builds the result from the first two outputs.
 */
package ai.grazie.tree.local.network

import ai.grazie.tree.network.PairwiseArcsWithRelations
import io.kinference.core.CoreBackend
import io.kinference.core.KIEngine
import io.kinference.core.data.tensor.KITensor
import io.kinference.core.data.tensor.asTensor
import io.kinference.data.ONNXData
import io.kinference.model.Model
import io.kinference.ndarray.arrays.NDArray
import io.kinference.ndarray.arrays.NDArrayCore
import io.kinference.ndarray.arrays.NumberNDArray
import io.kinference.utils.PredictionConfigs

class TreeTransformerBiaffineNetwork(val network: Model<ONNXData<*, CoreBackend>>) {
    suspend fun predict(
        subWordIds: NumberNDArray,
        wordOffsets: NumberNDArray,
        wordMask: NDArray
    ): PairwiseArcsWithRelations {
        // The tensor names must match the model's input names. The casts to NDArrayCore throw if
        // another NDArray implementation is passed.
        val inputs = listOf(
            (subWordIds as NDArrayCore).asTensor("subword_ids"),
            (wordOffsets as NDArrayCore).asTensor("word_offsets"),
            (wordMask as NDArrayCore).asTensor("word_mask"),
        )

        val outputs = network.predict(inputs).values.map { (it as KITensor).data }

        // This depends on the order in which the output map iterates: the first output becomes the
        // first argument and the second becomes the second. Fewer than two outputs throws.
        return PairwiseArcsWithRelations(outputs[0] as NumberNDArray, outputs[1] as NumberNDArray)
    }

    companion object {
        suspend operator fun invoke(data: ByteArray): TreeTransformerBiaffineNetwork {
            return TreeTransformerBiaffineNetwork(KIEngine.loadModel(data, true, PredictionConfigs.noAllocator))
        }
    }
}
