package ai.grazie.tree.network

import io.kinference.ndarray.arrays.NumberNDArray

/**
 * The scores of a biaffine parser for a batch of sentences of W tokens: [arcs] [batch, W, W] scores the
 * arc of each dependent to each head (read as [dep][head]), [rels] [batch, W, W, R] each relation of that arc.
 */
data class PairwiseArcsWithRelations(val arcs: NumberNDArray, val rels: NumberNDArray)
