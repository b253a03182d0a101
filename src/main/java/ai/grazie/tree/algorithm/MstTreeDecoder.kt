/*
 * Decodes a parent array for a dependency tree from a square score matrix whose node 0 is the
 * root. makeGraph turns the matrix into Node objects with weighted incoming and outgoing maps.
 * chuLiuEdmonds gives each node its best parent, contracts any cycle found by findCycle into a
 * virtual node, recurses on the smaller graph and then expands the result. Contraction also writes
 * virtual edges into the real nodes' maps, so resetGraph must run before the graph is decoded
 * again. When multiRoot is false and several nodes hang from node 0, decodeScores decodes once per
 * candidate, lets only that candidate attach to node 0 and keeps the highest-scoring tree.
 */
package ai.grazie.tree.algorithm

import kotlin.math.max

/**
 * Implementation of tree maximum spanning arborescence algorithm (Chu-Liu/Edmonds algorithm) that allows to
 * maximize score of the tree when some parents nodes has to be obtained from the given matrix of scores.
 * This implementation allows multi-root cases, when in this case we must have more than one node
 * that refer parent to himself
 */
class MstTreeDecoder(private val multiRoot: Boolean = false) : TreeDecoder() {
    class Node(val id: Int, val isVirtual: Boolean = false) {
        val incoming = HashMap<Node, Float>()
        val outgoing = HashMap<Node, Float>()
        /**
         * Search mark used by findCycle: 0 unvisited, 1 on the current path, 2 finished.
         */
        var type = 0
        var isRoot = false

        fun addIncoming(node: Node, weight: Float) {
            // A repeated edge keeps the larger weight; makeGraph adds each edge twice with the
            // same weight, so the stored value doesn't change.
            incoming[node] = max(incoming[node] ?: weight, weight)
        }

        fun addOutgoing(node: Node, weight: Float) {
            outgoing[node] = max(outgoing[node] ?: weight, weight)
        }

        fun maximumIncoming(nodes: Iterable<Node>): Node {
            // Candidates with no edge into this node rank at negative infinity; node 0 picks
            // itself through its self-loop, while other nodes have no edge from themselves.
            return nodes.map { Pair(it, incoming[it] ?: Float.NEGATIVE_INFINITY) }.maxByOrNull { it.second }!!.first
        }
    }

    class DirectedGraph(val nodes: MutableList<Node>) {
        var activeNodes: MutableSet<Node> = nodes.toMutableSet()
        fun addNode(node: Node) {
            nodes.add(node)
            activeNodes.add(node)
        }

        /**
         * Remove virtual nodes and return graph to original
         */
        fun resetGraph() {
            nodes.removeAll { node -> node.isVirtual }
            activeNodes = nodes.toMutableSet()
            nodes.forEach { node ->
                node.incoming.keys.removeAll { item -> activeNodes.contains(item).not() }
                node.outgoing.keys.removeAll { item -> activeNodes.contains(item).not() }
            }
        }
    }

    fun makeGraph(scores: List<List<Number>>): DirectedGraph {
        val nodes = scores.indices.map { Node(it) }.toMutableList()
        nodes[0].isRoot = true
        // Because of the id != 0 check below, this self-loop is node 0's only incoming edge.
        nodes[0].addIncoming(nodes[0], scores[0][0].toFloat())
        nodes[0].addOutgoing(nodes[0], scores[0][0].toFloat())
        for (id in scores.indices) {
            for (other_id in 0 until scores[id].size) {
                if (id != other_id) {
                    if (id != 0) {
                        // scores[i][j] is the weight of the edge j -> i, that is, of choosing j as
                        // the parent of i.
                        nodes[id].addIncoming(nodes[other_id], scores[id][other_id].toFloat())
                        nodes[other_id].addOutgoing(nodes[id], scores[id][other_id].toFloat())
                    }
                    if (other_id != 0) {
                        nodes[other_id].addIncoming(nodes[id], scores[other_id][id].toFloat())
                        nodes[id].addOutgoing(nodes[other_id], scores[other_id][id].toFloat())
                    }
                }
            }
        }
        return DirectedGraph(nodes)
    }

    private fun convertTreeToOutput(tree: Map<Node, Node>): List<Int> {
        // Ordering by child id yields output[i] = parent id of i, with output[0] = 0 from the
        // root's self-loop.
        return tree.entries.sortedBy { key -> key.key.id }.map { it.value.id }
    }

    /**
     * Searches the tree for a cycle and returns its nodes, or null if there is none.
     * The flag in the search result stays true while nodes are still being collected
     * and becomes false once the cycle is closed.
     */
    fun findCycle(tree: Map<Node, Node>): List<Node>? {
        tree.keys.forEach { node -> node.type = 0 }

        // Example: with parents a -> b, b -> c, c -> b, dfs(a) reaches b again and returns ([b],
        // true); c appends itself giving ([b, c], true); b finds itself at the head and returns
        // ([b, c], false); a passes that on unchanged.
        fun dfs(node: Node): Pair<List<Node>, Boolean>? {
            if (node.isRoot) {
                node.type = 2
                return null
            }
            if (node.type == 1) {
                return Pair(listOf(node), true)
            }
            node.type = 1

            var result = dfs(tree[node]!!)?.let {
                if (it.first.first() == node) {
                    Pair(it.first, false)
                } else if (it.second) {
                    Pair(it.first + node, true)
                } else {
                    Pair(it.first, false)
                }
            }

            node.type = 2
            return result
        }
        for (node in tree.keys) {
            dfs(node)?.let { return it.first }
        }
        return null
    }

    fun chuLiuEdmonds(graph: DirectedGraph): Map<Node, Node> {
        // Greedy step: each active node takes its highest-weight incoming edge from another active
        // node.
        val tree = graph.activeNodes.map { Pair(it, it.maximumIncoming(graph.activeNodes)) }.toMap()
        val cycle = findCycle(tree) ?: return tree
        // Cycle members leave the active set, so the recursive call sees only the contracted node
        // in their place.
        graph.activeNodes.removeAll(cycle.toSet())

        // The id lies past every existing node's id, and isVirtual lets resetGraph remove the node
        // later.
        val cycleNode = Node(graph.nodes.size, true)
        val incomingEdges = mutableMapOf<Node, Node>()
        val outgoingEdges = mutableMapOf<Node, Node>()

        for (node in cycle) {
            for (otherNode in graph.activeNodes) {
                val weight = node.outgoing[otherNode]
                if (weight != null && (cycleNode.outgoing[otherNode] == null || cycleNode.outgoing[otherNode]!! < weight)) {
                    cycleNode.outgoing[otherNode] = weight
                    otherNode.incoming[cycleNode] = weight
                    outgoingEdges[otherNode] = node
                }
                // Entering the cycle at this node breaks its in-cycle edge, so the weight is
                // rebased: an edge of 7 into a node whose cycle parent weighs 5 becomes 2. The two
                // edge maps record which cycle member carried each best edge.
                val newWeight = node.incoming[otherNode]?.minus(node.incoming[tree[node]!!]!!) ?: continue
                if (cycleNode.incoming[otherNode] == null || cycleNode.incoming[otherNode]!! < newWeight) {
                    cycleNode.incoming[otherNode] = newWeight
                    otherNode.outgoing[cycleNode] = newWeight
                    incomingEdges[otherNode] = node
                }
            }
        }
        graph.addNode(cycleNode)
        val newTree = chuLiuEdmonds(graph).toMutableMap()

        // The cycle member entered by the contracted node's chosen parent takes that parent,
        // children of the contracted node return to the member that supplied their edge, and the
        // other members keep their greedy parents.
        val cycleRoot = incomingEdges[newTree[cycleNode]!!]!!
        newTree[cycleRoot] = newTree[cycleNode]!!
        newTree.keys.forEach { if (newTree[it] == cycleNode) newTree[it] = outgoingEdges[it]!! }
        for (node in cycle) {
            if (node != cycleRoot) newTree[node] = tree[node]!!
        }
        newTree.remove(cycleNode)
        return newTree
    }


    override fun decodeScores(scores: List<List<Number>>): IntArray {
        val graph = makeGraph(scores)
        var tree = chuLiuEdmonds(graph)
        // The first entry with the root as parent is dropped; insertion order keeps node 0, its
        // own parent, first.
        val roots = tree.filter { it.value.isRoot }.keys.drop(1)
        if (multiRoot.not() && roots.size > 1) {
            graph.resetGraph()

            // Node 0's outgoing weights are copied before being cleared, so each candidate's edge
            // can be restored.
            val rootWeights = graph.nodes[0].outgoing.toMap()
            var bestScore = Float.NEGATIVE_INFINITY
            for (root in roots) {
                graph.resetGraph()
                // Only the current candidate may hang from node 0; node 0's self-loop stays in its
                // incoming map, so it still picks itself.
                graph.nodes[0].outgoing.clear()
                graph.nodes.forEach { if (!it.isRoot) it.incoming.remove(graph.nodes[0]) }
                root.incoming[graph.nodes[0]] = rootWeights[root]!!
                graph.nodes[0].outgoing[root] = rootWeights[root]!!
                val newTree = chuLiuEdmonds(graph)
                // The score is the sum of the chosen parent edges, the root's self-loop included.
                val score = newTree.map { it.key.incoming[it.value]!! }.sum()
                if (score > bestScore) {
                    tree = newTree
                    bestScore = score
                }
            }
        }
        return convertTreeToOutput(tree).toIntArray()
    }
}
