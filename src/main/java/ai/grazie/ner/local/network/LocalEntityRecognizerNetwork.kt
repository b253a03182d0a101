/*
 * Wraps a KInference ONNX model so that token and length arrays yield tag predictions. The
 * companion invoke loads the model from raw bytes, and predict passes both arrays as named tensors
 * and reads the first output as long tag ids.
 */
package ai.grazie.ner.local.network

import ai.grazie.ner.common.inference.TagPredictions
import io.kinference.core.CoreBackend
import io.kinference.core.KIEngine
import io.kinference.core.data.tensor.KITensor
import io.kinference.core.data.tensor.asTensor
import io.kinference.data.ONNXData
import io.kinference.model.Model
import io.kinference.ndarray.arrays.LongNDArray
import io.kinference.ndarray.arrays.NDArrayCore
import io.kinference.ndarray.arrays.NumberNDArray
import io.kinference.utils.PredictionConfigs

public class LocalEntityRecognizerNetwork(public val network: Model<ONNXData<*, CoreBackend>>) {

  public suspend fun predict(tokens: NumberNDArray, lengths: NumberNDArray): TagPredictions {

    // The names "tokens" and "lengths" must match the model's graph inputs, and both arrays must
    // be NDArrayCore or the cast throws.
    val inputs = listOf((tokens as NDArrayCore).asTensor("tokens"), (lengths as NDArrayCore).asTensor("lengths"))

    // The first output of the model holds the predicted tag ids
    val predictions = network.predict(inputs).map { (_, tensor) -> (tensor as KITensor).data }[0]

    // The cast fails unless the first output holds int64 values.
    return TagPredictions((predictions as LongNDArray).array.toArray())
  }

  public companion object
  {
    // The unchecked cast assumes that the loaded model runs on the core backend.
    public suspend operator fun invoke(data: ByteArray): LocalEntityRecognizerNetwork {
      @Suppress("UNCHECKED_CAST")
      return LocalEntityRecognizerNetwork(KIEngine.loadModel(data, true, PredictionConfigs.noAllocator) as Model<ONNXData<*, CoreBackend>>,)
    }
  }
}
