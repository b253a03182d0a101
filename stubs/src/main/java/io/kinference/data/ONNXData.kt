// Stand-in for the KInference ONNX engine (io.kinference): named values passed to and from a model.
package io.kinference.data

abstract class ONNXData<T, B>(val name: String?, val data: T)

abstract class ONNXTensor<T, B>(name: String?, data: T) : ONNXData<T, B>(name, data)
