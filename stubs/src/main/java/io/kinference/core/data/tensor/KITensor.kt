// Stand-in for the KInference ONNX engine (io.kinference): a named array passed to and from a model.
package io.kinference.core.data.tensor

import io.kinference.core.CoreBackend
import io.kinference.data.ONNXTensor
import io.kinference.ndarray.arrays.NDArrayCore

class KITensor(name: String?, data: NDArrayCore) : ONNXTensor<NDArrayCore, CoreBackend>(name, data)

fun NDArrayCore.asTensor(name: String? = null): KITensor = KITensor(name, this)
