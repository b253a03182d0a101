// Stand-in for the KInference ONNX engine (io.kinference): a loaded model.
package io.kinference.model

import io.kinference.data.ONNXData

interface Model<T : ONNXData<*, *>> {
    /** Runs the model on named inputs; the outputs come back by name, in the model's output order. */
    suspend fun predict(input: List<T>): Map<String, T>
}
