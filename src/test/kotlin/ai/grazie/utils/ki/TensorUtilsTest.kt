/*
 * Checks how ragged nested lists become rectangular tensors. Each dimension grows to its longest
 * row, and the gaps are filled at the end with a padding value. The flat arrays show the row-major
 * layout.
 */
package ai.grazie.utils.ki

import io.kinference.ndarray.arrays.BooleanNDArray
import io.kinference.ndarray.arrays.LongNDArray
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test

class TensorUtilsTest {
    @Test
    fun raggedRowsAreRightPadded() = runBlocking {
        // The second row has one value, so two 9s fill it to length 3.
        val batch = TensorUtils.createInteger2DArray(listOf(listOf(1, 2, 3), listOf(4)), paddingIdx = 9) as LongNDArray
        assertArrayEquals(intArrayOf(2, 3), batch.shape)
        assertArrayEquals(longArrayOf(1, 2, 3, 4, 9, 9), batch.array.toArray())

        // With no padding index, gaps get 0. Every level takes its largest size, so [3] becomes
        // [3, 0] and the second row gains a whole row of zeros.
        val cube = TensorUtils.createInteger3DArray(listOf(listOf(listOf(1, 2), listOf(3)), listOf(listOf(4)))) as LongNDArray
        assertArrayEquals(intArrayOf(2, 2, 2), cube.shape)
        assertArrayEquals(longArrayOf(1, 2, 3, 0, 4, 0, 0, 0), cube.array.toArray())

        // The padding is true here, so it fills the first row after its single true.
        val mask = TensorUtils.createBatchedBoolean2DArray(listOf(listOf(true), listOf(false, false)), paddingValue = true) as BooleanNDArray
        assertArrayEquals(intArrayOf(2, 2), mask.shape)
        assertArrayEquals(booleanArrayOf(true, true, false, false), mask.data)

        // A flat list becomes a batch of one row, with shape [1, 3].
        val ids = TensorUtils.createBatchedLongNDArray(listOf(5, 6, 7)) as LongNDArray
        assertArrayEquals(intArrayOf(1, 3), ids.shape)
        assertArrayEquals(longArrayOf(5, 6, 7), ids.array.toArray())
    }
}
