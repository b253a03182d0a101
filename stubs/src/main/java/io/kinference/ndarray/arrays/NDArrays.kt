// Stand-in for the KInference ONNX engine (io.kinference): n-dimensional arrays, stored flat in row-major
// order, with the operations the networks call on them.
package io.kinference.ndarray.arrays

import io.kinference.ndarray.arrays.tiled.FloatTiledArray
import io.kinference.ndarray.arrays.tiled.IntTiledArray
import io.kinference.ndarray.arrays.tiled.LongTiledArray
import io.kinference.primitives.types.DataType
import io.kinference.utils.Closeable
import kotlin.math.exp

enum class PadMode { CONSTANT }

interface NDArray : Closeable {
    val type: DataType
    val shape: IntArray

    /** The element of an array that holds exactly one. */
    fun singleValue(): Any
}

interface NDArrayCore : NDArray

interface NumberNDArray : NDArray {
    fun softmax(axis: Int = -1): NumberNDArray
    fun argmax(axis: Int = 0, keepDims: Boolean = true): IntNDArray
    fun max(axis: Int, keepDims: Boolean = true): NumberNDArray

    /** Pads each axis with zeros: `pads[a]` is the count before and after the elements of axis `a`. */
    fun pad(pads: Array<Pair<Int, Int>>, mode: PadMode): NumberNDArray

    /** Element-wise sum, broadcasting the shapes as numpy does. */
    operator fun plus(other: NumberNDArray): NumberNDArray

    /** Splits the axis into [parts] arrays of equal length. */
    fun split(parts: Int, axis: Int = 0): List<NumberNDArray>
}

interface NumberNDArrayCore : NumberNDArray, NDArrayCore

/** The part from [starts] (inclusive) to [ends] (exclusive, by default the end of each axis). */
fun NumberNDArray.slice(starts: IntArray, ends: IntArray? = null): NumberNDArray {
    val array = this as NumberArray
    val stops = ends ?: shape
    val outShape = IntArray(shape.size) { minOf(stops[it], shape[it]) - starts[it] }
    return array.create(outShape) { k -> array.number(flatIndex(coordinates(k, outShape).also { c -> c.indices.forEach { c[it] += starts[it] } }, shape)) }
}

private fun sizeOf(shape: IntArray) = shape.fold(1) { size, dim -> size * dim }

private fun coordinates(flat: Int, shape: IntArray): IntArray {
    val result = IntArray(shape.size)
    var rest = flat
    for (axis in shape.indices.reversed()) {
        result[axis] = rest % shape[axis]
        rest /= shape[axis]
    }
    return result
}

private fun flatIndex(coordinates: IntArray, shape: IntArray): Int =
    coordinates.indices.fold(0) { flat, axis -> flat * shape[axis] + coordinates[axis] }

abstract class NumberArray internal constructor(final override val shape: IntArray) : NumberNDArrayCore {
    internal abstract fun number(i: Int): Double
    internal abstract fun create(shape: IntArray, values: (Int) -> Double): NumberArray

    /** Arrays live on the JVM heap here: there is nothing to give back. */
    override suspend fun close() {}

    private fun axisOf(axis: Int) = if (axis < 0) axis + shape.size else axis

    /** The flat indices of each line along [axis], lines in the order of the reduced array. */
    private fun lines(axis: Int): List<IntArray> {
        val inner = sizeOf(shape.copyOfRange(axis + 1, shape.size))
        val outer = sizeOf(shape.copyOfRange(0, axis))
        return List(outer * inner) { line -> IntArray(shape[axis]) { d -> ((line / inner) * shape[axis] + d) * inner + line % inner } }
    }

    private fun reducedShape(axis: Int, keepDims: Boolean) =
        if (keepDims) shape.copyOf().also { it[axis] = 1 } else shape.filterIndexed { i, _ -> i != axis }.toIntArray()

    override fun softmax(axis: Int): NumberNDArray {
        val result = DoubleArray(sizeOf(shape))
        for (line in lines(axisOf(axis))) {
            val max = line.maxOf { number(it) }
            line.forEach { result[it] = exp(number(it) - max) }
            val sum = line.sumOf { result[it] }
            line.forEach { result[it] /= sum }
        }
        return create(shape) { result[it] }
    }

    override fun argmax(axis: Int, keepDims: Boolean): IntNDArray {
        val lines = lines(axisOf(axis))
        // The first of equal maxima wins.
        return IntNDArray(reducedShape(axisOf(axis), keepDims), IntArray(lines.size) { l -> lines[l].indices.maxBy { number(lines[l][it]) } })
    }

    override fun max(axis: Int, keepDims: Boolean): NumberNDArray {
        val lines = lines(axisOf(axis))
        return create(reducedShape(axisOf(axis), keepDims)) { l -> lines[l].maxOf { number(it) } }
    }

    override fun pad(pads: Array<Pair<Int, Int>>, mode: PadMode): NumberNDArray {
        val outShape = IntArray(shape.size) { shape[it] + pads[it].first + pads[it].second }
        return create(outShape) { k ->
            val c = coordinates(k, outShape)
            c.indices.forEach { c[it] -= pads[it].first }
            if (c.indices.all { c[it] in 0 until shape[it] }) number(flatIndex(c, shape)) else 0.0
        }
    }

    override fun plus(other: NumberNDArray): NumberNDArray {
        other as NumberArray
        val rank = maxOf(shape.size, other.shape.size)
        fun aligned(s: IntArray) = IntArray(rank - s.size) { 1 } + s
        val left = aligned(shape)
        val right = aligned(other.shape)
        val outShape = IntArray(rank) { maxOf(left[it], right[it]) }
        require(outShape.indices.all { left[it] in setOf(1, outShape[it]) && right[it] in setOf(1, outShape[it]) }) {
            "shapes ${shape.toList()} and ${other.shape.toList()} do not broadcast"
        }
        fun indexIn(c: IntArray, s: IntArray) = flatIndex(IntArray(rank) { if (s[it] == 1) 0 else c[it] }, s)
        return create(outShape) { k ->
            val c = coordinates(k, outShape)
            number(indexIn(c, left)) + other.number(indexIn(c, right))
        }
    }

    override fun split(parts: Int, axis: Int): List<NumberNDArray> {
        val a = axisOf(axis)
        require(shape[a] % parts == 0) { "axis $a of length ${shape[a]} does not split into $parts equal parts" }
        val length = shape[a] / parts
        return List(parts) { part ->
            val starts = IntArray(shape.size).also { it[a] = part * length }
            slice(starts, shape.copyOf().also { it[a] = (part + 1) * length })
        }
    }
}

class FloatNDArray internal constructor(shape: IntArray, internal val data: FloatArray) : NumberArray(shape) {
    constructor(shape: IntArray, init: (IntArray) -> Float) : this(shape, FloatArray(sizeOf(shape)) { init(coordinates(it, shape)) })

    override val type get() = DataType.FLOAT
    val array get() = FloatTiledArray(data)

    override fun number(i: Int) = data[i].toDouble()
    override fun create(shape: IntArray, values: (Int) -> Double) = FloatNDArray(shape, FloatArray(sizeOf(shape)) { values(it).toFloat() })
    override fun singleValue(): Any = data.single()
}

class IntNDArray internal constructor(shape: IntArray, internal val data: IntArray) : NumberArray(shape) {
    constructor(shape: IntArray, init: (IntArray) -> Int) : this(shape, IntArray(sizeOf(shape)) { init(coordinates(it, shape)) })

    override val type get() = DataType.INT
    val array get() = IntTiledArray(data)

    override fun number(i: Int) = data[i].toDouble()
    /**
     * Every operation here computes in Double and converts back, unlike KInference, whose integer
     * arrays compute in their own type. For example, Int.MAX_VALUE + 1 gives Int.MAX_VALUE here,
     * because Double.toInt() saturates, while int addition wraps to Int.MIN_VALUE.
     */
    override fun create(shape: IntArray, values: (Int) -> Double) = IntNDArray(shape, IntArray(sizeOf(shape)) { values(it).toInt() })
    override fun singleValue(): Any = data.single()
}

class LongNDArray internal constructor(shape: IntArray, internal val data: LongArray) : NumberArray(shape) {
    constructor(shape: IntArray, init: (IntArray) -> Long) : this(shape, LongArray(sizeOf(shape)) { init(coordinates(it, shape)) })

    override val type get() = DataType.LONG
    val array get() = LongTiledArray(data)

    override fun number(i: Int) = data[i].toDouble()
    /**
     * Each element passes through Double here, even in slice, split and pad. A long above 2^53
     * therefore loses precision: 9007199254740993 comes back as 9007199254740992, while KInference
     * copies long elements exactly.
     */
    override fun create(shape: IntArray, values: (Int) -> Double) = LongNDArray(shape, LongArray(sizeOf(shape)) { values(it).toLong() })
    override fun singleValue(): Any = data.single()
}

class BooleanNDArray internal constructor(override val shape: IntArray, internal val data: BooleanArray) : NDArrayCore {
    constructor(shape: IntArray, init: (IntArray) -> Boolean) : this(shape, BooleanArray(sizeOf(shape)) { init(coordinates(it, shape)) })

    override val type get() = DataType.BOOLEAN

    override fun singleValue(): Any = data.single()
    override suspend fun close() {}
}
