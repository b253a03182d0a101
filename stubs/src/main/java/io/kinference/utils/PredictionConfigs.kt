// Stand-in for the KInference ONNX engine (io.kinference): prediction settings and closing arrays.
package io.kinference.utils

/** How a loaded model runs; [useAllocator] turns the runtime's CPU memory arena on or off. */
class PredictionConfig(val useAllocator: Boolean)

object PredictionConfigs {
    val noAllocator = PredictionConfig(useAllocator = false)
}

interface Closeable {
    suspend fun close()
}
