// Stand-in for the KInference ONNX engine (io.kinference): the flat element storage of its arrays.
package io.kinference.ndarray.arrays.tiled

class FloatTiledArray internal constructor(private val data: FloatArray) {
    operator fun get(i: Int): Float = data[i]
    fun toArray(): FloatArray = data.copyOf()
}

class IntTiledArray internal constructor(private val data: IntArray) {
    operator fun get(i: Int): Int = data[i]
    fun toArray(): IntArray = data.copyOf()
}

class LongTiledArray internal constructor(private val data: LongArray) {
    operator fun get(i: Int): Long = data[i]
    fun toArray(): LongArray = data.copyOf()
}
