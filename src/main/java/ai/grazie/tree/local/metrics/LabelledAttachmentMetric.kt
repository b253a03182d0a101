/*
 * Accumulates dependency-parsing accuracy over many sentence pairs. Each update compares head ids
 * and dependency labels position by position and adds to running counts. The getters derive
 * whole-tree match rates (UCM, LCM) and per-arc attachment scores (UAS, LAS) from those counts
 * only when toString is called.
 */
package ai.grazie.tree.local.metrics

import ai.grazie.tree.model.SentenceWithTreeDependencies

class LabelledAttachmentMetric : TreeMetric() {
    private var correctUnlabeledTrees: Int = 0
    private var correctLabeledTrees: Int = 0
    private var correctArcs: Int = 0
    private var correctRels: Int = 0
    private var totalArcs: Int = 0
    private var totalTrees: Int = 0
    /**
     * Added to each denominator so that, before any update, every score reads 0 instead of failing
     * on division by zero.
     */
    private val eps : Double = 1e-12

    private val unlabelledCorrectMatch: Float get() = (correctUnlabeledTrees / (totalTrees + eps)).toFloat()
    private val labelledCorrectMatch: Float get() = (correctLabeledTrees / (totalTrees + eps)).toFloat()
    private val unlabelledAttachmentScore: Float get() = (correctArcs / (totalArcs + eps)).toFloat()
    private val labelledAttachmentScore: Float get() = (correctRels / (totalArcs + eps)).toFloat()

    override fun update(target: SentenceWithTreeDependencies, prediction: SentenceWithTreeDependencies) {

        val targetArcs = target.tree.map { it.headId }
        val targetRels = target.tree.map { it.dependency }
        val predictionArcs = prediction.tree.map { it.headId }
        val predictionRels = prediction.tree.map { it.dependency }

        totalTrees++
        if (targetArcs == predictionArcs) {
            correctUnlabeledTrees++
        }
        // A labelled match needs both the heads and the labels to agree across the whole tree.
        if (targetRels == predictionRels && targetArcs == predictionArcs) {
            correctLabeledTrees++
        }

        totalArcs += targetArcs.count()
        correctArcs += targetArcs.zip(predictionArcs).count { it.first == it.second}
        // A label counts only where its head is also right, so LAS never exceeds UAS; e.g. 8 of 10
        // heads right with 7 of those labelled right gives UAS 0.8 and LAS 0.7.
        correctRels += predictionArcs.indices.count {targetArcs[it] == predictionArcs[it] && targetRels[it] == predictionRels[it]}
    }

    override fun toString(): String = "UCM: ${unlabelledCorrectMatch} LCM: $labelledCorrectMatch UAS: $unlabelledAttachmentScore LAS: $labelledAttachmentScore"
}
