/*
 * Converts an NDArray into a named ONNX tensor by casting it to NDArrayCore and using the
 * library's asTensor.
 */
@file:JvmName("GecTaggerNetworkKt")

package ai.grazie.gec.local.network

import io.kinference.core.data.tensor.asTensor as libAsTensor
import io.kinference.data.ONNXTensor
import io.kinference.ndarray.arrays.NDArray
import io.kinference.ndarray.arrays.NDArrayCore

@Suppress("UNCHECKED_CAST")
fun <T : ONNXTensor<*, *>> NDArray.asTensor(name: String): T = (this as NDArrayCore).libAsTensor(name) as T
