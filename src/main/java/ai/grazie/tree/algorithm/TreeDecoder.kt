/*
 * Picks, for each token, the highest-scoring head index from one batch row of a FLOAT score
 * tensor. decode builds per-token score lists with collectScores, then hands them to the
 * overridable decodeScores, whose default takes each list's argmax.
 */
package ai.grazie.tree.algorithm

import io.kinference.ndarray.arrays.NumberNDArray
import io.kinference.ndarray.arrays.slice
import io.kinference.primitives.types.DataType

open class TreeDecoder {
    suspend fun decode(arcsProbs: NumberNDArray, rowIdx: Int, sequenceLength: Int): IntArray {
        require(arcsProbs.type == DataType.FLOAT) { "arcProbs must have FLOAT data type" }

        val scores = collectScores(arcsProbs, rowIdx, sequenceLength)
        return decodeScores(scores)
    }

    open fun decodeScores(scores: List<List<Number>>): IntArray {
        // maxByOrNull keeps the first maximum, so ties go to the lowest head index.
        return scores.map { arcScores -> arcScores.withIndex().maxByOrNull { it.value.toFloat() }!!.index }.toIntArray()
    }

    private suspend fun collectScores(scores: NumberNDArray, rowIdx: Int, length: Int): List<List<Float>> {
        val scoresList = ArrayList<List<Float>>()
        for (j in 0 until length) {
            // Takes scores[rowIdx, j, 0 until length], the candidate head scores for token j,
            // which are then split into length single-value pieces.
            val row = scores.slice(intArrayOf(rowIdx, j, 0), intArrayOf(rowIdx + 1, j + 1, length)) as NumberNDArray
            val dependents = row.split(length, -1)
            scoresList.add(dependents.map { it.singleValue() as Float })
        }

        return scoresList
    }
}
