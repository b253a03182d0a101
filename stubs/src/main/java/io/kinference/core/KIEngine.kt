// Stand-in for the KInference ONNX engine (io.kinference): loads a model and runs it, handing the work
// on to ONNX Runtime (com.microsoft.onnxruntime).
package io.kinference.core

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import io.kinference.core.data.tensor.KITensor
import io.kinference.data.ONNXData
import io.kinference.model.Model
import io.kinference.ndarray.arrays.BooleanNDArray
import io.kinference.ndarray.arrays.FloatNDArray
import io.kinference.ndarray.arrays.IntNDArray
import io.kinference.ndarray.arrays.LongNDArray
import io.kinference.ndarray.arrays.NDArrayCore
import io.kinference.utils.PredictionConfig
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer

/** The backend of the arrays this engine computes with (plain JVM arrays). */
object CoreBackend

object KIEngine {
    private val environment by lazy { OrtEnvironment.getEnvironment() }

    /** Loads an ONNX model from its bytes; [optimize] turns on the runtime's graph optimizations. */
    suspend fun loadModel(bytes: ByteArray, optimize: Boolean, predictionConfig: PredictionConfig): Model<ONNXData<*, CoreBackend>> {
        val options = OrtSession.SessionOptions()
        options.setOptimizationLevel(if (optimize) OrtSession.SessionOptions.OptLevel.ALL_OPT else OrtSession.SessionOptions.OptLevel.NO_OPT)
        options.setCPUArenaAllocator(predictionConfig.useAllocator)
        return OrtModel(environment, environment.createSession(bytes, options))
    }

    private class OrtModel(private val environment: OrtEnvironment, private val session: OrtSession) : Model<ONNXData<*, CoreBackend>> {
        override suspend fun predict(input: List<ONNXData<*, CoreBackend>>): Map<String, ONNXData<*, CoreBackend>> {
            val tensors = input.associate { requireNotNull(it.name) { "input tensor needs a name" } to toOrt(it.data as NDArrayCore) }
            try {
                session.run(tensors).use { result ->
                    return result.associateTo(LinkedHashMap()) { (name, value) -> name to KITensor(name, fromOrt(value as OnnxTensor)) }
                }
            } finally {
                tensors.values.forEach { it.close() }
            }
        }

        private fun toOrt(array: NDArrayCore): OnnxTensor {
            val shape = array.shape.map { it.toLong() }.toLongArray()
            // Only float, long, int and boolean arrays go to the runtime here, and fromOrt below
            // takes back only float, int64, int32 and bool outputs. Anything else fails with
            // IllegalStateException, whereas KInference itself also has arrays of other element
            // types, such as double.
            return when (array) {
                is FloatNDArray -> OnnxTensor.createTensor(environment, FloatBuffer.wrap(array.data), shape)
                is LongNDArray -> OnnxTensor.createTensor(environment, LongBuffer.wrap(array.data), shape)
                is IntNDArray -> OnnxTensor.createTensor(environment, IntBuffer.wrap(array.data), shape)
                is BooleanNDArray -> {
                    val values = array.data
                    val buffer = ByteBuffer.allocateDirect(values.size)
                    values.forEach { buffer.put((if (it) 1 else 0).toByte()) }
                    OnnxTensor.createTensor(environment, buffer.rewind(), shape, OnnxJavaType.BOOL)
                }
                else -> error("unsupported array ${array::class.simpleName}")
            }
        }

        private fun fromOrt(tensor: OnnxTensor): NDArrayCore {
            val shape = tensor.info.shape.map { it.toInt() }.toIntArray()
            val size = tensor.info.numElements.toInt()
            return when (tensor.info.type) {
                OnnxJavaType.FLOAT -> FloatNDArray(shape, FloatArray(size).also { tensor.floatBuffer.get(it) })
                OnnxJavaType.INT64 -> LongNDArray(shape, LongArray(size).also { tensor.longBuffer.get(it) })
                OnnxJavaType.INT32 -> IntNDArray(shape, IntArray(size).also { tensor.intBuffer.get(it) })
                OnnxJavaType.BOOL -> tensor.byteBuffer.let { bytes -> BooleanNDArray(shape, BooleanArray(size) { bytes.get(it) != 0.toByte() }) }
                else -> error("unsupported output type ${tensor.info.type}")
            }
        }
    }
}
