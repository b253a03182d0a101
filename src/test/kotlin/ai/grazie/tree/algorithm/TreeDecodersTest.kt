/*
 * Compares three decoders that turn a matrix of arc scores into one head per word: a greedy one,
 * an MST one and a projective one. Each result array gives every node's head. Index 0 is the root,
 * given head 0.
 */
package ai.grazie.tree.algorithm

import io.kinference.ndarray.arrays.FloatNDArray
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test

class TreeDecodersTest {
    // scores[dependent][head]; node 0 is the root.
    private val cycle = listOf(
        listOf(0, 0, 0, 0),
        listOf(2, 0, 5, 0),
        listOf(1, 5, 0, 0),
        listOf(0, 0, 3, 1),
    )
    private val twoRootChildren = listOf(
        listOf(0, 0, 0, 0),
        listOf(5, 0, 1, 0),
        listOf(5, 2, 0, 0),
        listOf(0, 0, 3, 0),
    )

    @Test
    fun greedyHeadsFormACycleThatTheMstBreaks() {
        // Greedy takes each row's best head: 1 picks 2 (5), 2 picks 1 (5) and 3 picks 2 (3). So 1
        // and 2 point at each other and nothing reaches the root.
        assertArrayEquals(intArrayOf(0, 2, 1, 2), TreeDecoder().decodeScores(cycle))
        // The tree swaps the arc 1→2 for the root arc, which scores 2, for a total of 2 + 5 + 3 =
        // 10.
        assertArrayEquals(intArrayOf(0, 0, 1, 2), MstTreeDecoder().decodeScores(cycle))
        assertArrayEquals(intArrayOf(0, 0, 1, 2), ProjectiveTreeDecoder().decodeScores(cycle))
    }

    @Test
    fun rootGetsOneChildUnlessMultiRoot() {
        // When several root children are allowed, 1 and 2 both hang from the root, scoring 5 + 5 +
        // 3 = 13. Otherwise 2 hangs from 1, scoring 5 + 2 + 3 = 10, which beats 5 + 1 + 3 with 1
        // under 2.
        assertArrayEquals(intArrayOf(0, 0, 0, 2), MstTreeDecoder(multiRoot = true).decodeScores(twoRootChildren))
        assertArrayEquals(intArrayOf(0, 0, 1, 2), MstTreeDecoder().decodeScores(twoRootChildren))
        assertArrayEquals(intArrayOf(0, 0, 1, 2), ProjectiveTreeDecoder().decodeScores(twoRootChildren))
    }

    @Test
    fun decodesArcScoresOfABatchRow() = runBlocking {
        // Two rows of [4, 4] arcs; row 1 holds the cycle matrix.
        val arcs = FloatNDArray(intArrayOf(2, 4, 4)) { (row, dep, head) -> if (row == 1) cycle[dep][head].toFloat() else 0f }
        // Row 1 of the batch, read over 4 nodes, decodes to the same tree as the cycle matrix
        // does.
        assertArrayEquals(intArrayOf(0, 0, 1, 2), MstTreeDecoder().decode(arcs, 1, 4))
    }
}
