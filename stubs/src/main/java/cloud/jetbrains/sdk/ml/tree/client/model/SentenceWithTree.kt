// Stand-in for the cloud SDK's dependency-tree model classes (cloud.jetbrains.sdk.ml.tree.client.model):
// the data a tree-parsing server sends back, as the rule engine builds and reads it.
package cloud.jetbrains.sdk.ml.tree.client.model

/** A sentence, its words as tree nodes in text order, and how sure the parser was. */
data class SentenceWithTree(val text: String, val tree: List<Node>, val confidenceMetrics: ConfidenceMetrics)

/** A word at [range], attached to the node [headId] ("0" for the root) by the relation [dependency]. */
data class Node(val range: TextRange, val id: String, val headId: String, val dependency: String)

data class TextRange(val start: Int, val endExclusive: Int)

/** The smallest score margins between the chosen and the next-best relations and arcs. */
data class ConfidenceMetrics(val minRelsDiff: Double, val minArcsDiff: Double)
