/*
 * Wraps Kotlin lists, nested lists and scalars into KInference n-dimensional arrays of long, int,
 * boolean or float elements. Each builder first fixes a shape and then lets the array constructor
 * call a fill lambda once per element, with that element's index array, which reads the matching
 * source value. Flat lists get a leading batch dimension of size 1, and nested lists are padded
 * out to their longest inner list. The functions share no state and can be called in any order.
 */
package ai.grazie.utils.ki

import io.kinference.ndarray.arrays.BooleanNDArray
import io.kinference.ndarray.arrays.FloatNDArray
import io.kinference.ndarray.arrays.IntNDArray
import io.kinference.ndarray.arrays.LongNDArray
import io.kinference.ndarray.arrays.NDArray
import io.kinference.ndarray.arrays.NumberNDArray

object TensorUtils {
    suspend fun createBatchedLongNDArray(data: List<Int>): NumberNDArray {
        // An empty list gives shape [1, 0], an array with no elements.
        val shape = intArrayOf(1, data.size)
        // The fill lambda gets the element's indices; with shape [1, n] the second one is its
        // position in data.
        return LongNDArray(shape) { idx -> data[idx[1]].toLong() }
    }

    suspend fun createBatchedIntNDArray(data: List<Int>): NumberNDArray {
        val shape = intArrayOf(1, data.size)
        return IntNDArray(shape) { idx -> data[idx[1]].toInt() }
    }

    /**
     * Example: [[5,6,7],[8]] with padding 0 gives shape [2,3] holding 5,6,7 and 8,0,0.
     */
    suspend fun createInteger2DArray(data: List<List<Int>>, paddingIdx: Int = 0): NumberNDArray {
        // An empty batch fails here with IllegalArgumentException instead of reaching maxOf.
        require(data.isNotEmpty())
        val paddingIdxLong = paddingIdx.toLong()

        // We need to pad the sequence lengths to the same batch dim.
        val maxLength = data.maxOf { it.size }

        val shape = intArrayOf(data.size, maxLength)
        return LongNDArray(shape) { idx ->
            val sequenceIdx = idx[0]
            val elementIdx = idx[1]
            if (elementIdx < data[sequenceIdx].size) {
                data[sequenceIdx][elementIdx].toLong()
            } else {
                paddingIdxLong // Use padding value if beyond actual sequence length
            }
        }
    }

    /**
     * This has no require, so an empty outer list makes maxOf throw NoSuchElementException.
     */
    suspend fun create2DInt32Array(data: List<List<Int>>, paddingIdx: Int = 0): NumberNDArray {
        // We need to pad the sequence lengths to the same batch dim.
        val maxLength = data.maxOf { it.size }

        val shape = intArrayOf(data.size, maxLength)
        return IntNDArray(shape) { idx ->
            val sequenceIdx = idx[0]
            val elementIdx = idx[1]
            if (elementIdx < data[sequenceIdx].size) {
                data[sequenceIdx][elementIdx]
            } else {
                paddingIdx // Use padding value if beyond actual sequence length
            }
        }
    }

    suspend fun createInteger3DArray(data: List<List<List<Int>>>, paddingIdx: Int = 0): NumberNDArray {
        require(data.isNotEmpty())
        val paddingIdxLong = paddingIdx.toLong()

        // We need to pad the sequence lengths to the same batch dim.
        val maxLength2Dim = data.maxOf { it.size }
        // The last dimension is the longest innermost list in any batch entry. A batch entry with
        // no rows makes the inner maxOf throw NoSuchElementException.
        val maxLength3Dim = data.maxOf { it.maxOf { it2 -> it2.size } }

        val shape = intArrayOf(data.size, maxLength2Dim, maxLength3Dim)
        return LongNDArray(shape) { idx ->
            val dim1Idx = idx[0]
            val dim2Idx = idx[1]
            val dim3Idx = idx[2]
            // The row bound is tested first so that && skips indexing a padded row that does not
            // exist. Example: [[[1,2]],[[3],[4,5,6]]] gives shape [2,2,3], and the first entry's
            // second row is all padding.
            if (dim2Idx < data[dim1Idx].size && dim3Idx < data[dim1Idx][dim2Idx].size) {
                data[dim1Idx][dim2Idx][dim3Idx].toLong()
            } else {
                paddingIdxLong // Use padding value if beyond actual sequence length
            }
        }
    }

    suspend fun createBatchedBoolean2DArray(data: List<Boolean>): NDArray {
        val shape = intArrayOf(1, data.size)
        return BooleanNDArray(shape) { idx -> data[idx[1]] }
    }

    suspend fun createBatchedBoolean2DArray(data: List<List<Boolean>>, paddingValue: Boolean = false): NDArray {
        require(data.isNotEmpty())

        // If every row is empty, maxLength is 0 and the result has shape [n, 0].
        val maxLength = data.maxOf { it.size }
        val shape = intArrayOf(data.size, maxLength)

        return BooleanNDArray(shape) { idx ->
            val sequenceIdx = idx[0]
            val elementIdx = idx[1]
            if (elementIdx < data[sequenceIdx].size) {
                data[sequenceIdx][elementIdx]
            } else {
                paddingValue
            }
        }
    }

    /**
     * The scalar becomes a one-element tensor of shape [1]. The sibling functions below do the
     * same for long and int values.
     */
    suspend fun create1DFloatArray(value: Float): NumberNDArray {
        val shape = intArrayOf(1)
        return FloatNDArray(shape) { value }
    }

    suspend fun create1DLongArray(value: Int): NumberNDArray {
        val shape = intArrayOf(1)
        return LongNDArray(shape) { value.toLong() }
    }

    suspend fun create1DIntArray(value: Int): NumberNDArray {
        val shape = intArrayOf(1)
        return IntNDArray(shape) { value.toInt() }
    }

    suspend fun create1DInt32Array(array: IntArray): NumberNDArray {
        // Unlike the batched builders, this keeps a single dimension of the array's length and
        // copies each element by its index.
        val shape = intArrayOf(array.size)
        return IntNDArray(shape) { array[it[0]] }
    }
}
