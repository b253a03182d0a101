// Stand-in for the KInference ONNX engine (io.kinference): element types of its arrays.
package io.kinference.primitives.types

enum class DataType {
    BOOLEAN,
    INT,
    LONG,
    FLOAT,
}
