package ai.grazie.tree.network

import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.text.TextRange
import ai.grazie.tree.algorithm.TreeDecoder
import ai.grazie.tree.model.SentenceWithTreeDependencies
import io.kinference.ndarray.arrays.slice

/**
 * The parser's scores for [sentence], row [rowIdx] of [result]. [tokens] are the ones the scores are over: the
 * CLS token (which stands for the root), the words, and the SEP token. [relations] maps relation ids to names.
 */
class SentencePrediction(
    val sentence: String,
    val tokens: List<Tokenizer.Token>,
    val result: PairwiseArcsWithRelations,
    val rowIdx: Int = 0,
    val relations: Map<Int, String>,
) {
    /**
     * The words of the sentence as a tree: node ids are the words' positions (from 1), head "0" is the root.
     * Heads are decoded over the arcs of CLS and the words (SEP takes no part): by [decoder] when [decodeTree],
     * else each word takes its best-scoring head. Each word gets the best-scoring relation of the arc to its head;
     * with [rootRelation], "root" is kept for the words on the root and left out for the others.
     */
    suspend fun toDependencies(decoder: TreeDecoder, decodeTree: Boolean, rootRelation: Boolean): SentenceWithTreeDependencies {
        val length = tokens.size - 1
        val heads = (if (decodeTree) decoder else TreeDecoder()).decode(result.arcs, rowIdx, length)

        val nodes = (1 until length).map { dep ->
            val head = heads[dep]
            val scores = relationScores(dep, head).withIndex()
            val candidates = scores.filter { !rootRelation || (relations[it.index] == ROOT) == (head == 0) }.ifEmpty { scores.toList() }
            val relation = relations.getValue(candidates.maxBy { it.value }.index)
            SentenceWithTreeDependencies.Node(dep.toString(), head.toString(), relation, TextRange(tokens[dep].range))
        }
        return SentenceWithTreeDependencies(sentence, nodes.toTypedArray())
    }

    private fun relationScores(dep: Int, head: Int): List<Float> {
        val count = result.rels.shape.last()
        val scores = result.rels.slice(intArrayOf(rowIdx, dep, head, 0), intArrayOf(rowIdx + 1, dep + 1, head + 1, count))
        return scores.split(count, -1).map { (it.singleValue() as Number).toFloat() }
    }

    private companion object {
        const val ROOT = "root"
    }
}
