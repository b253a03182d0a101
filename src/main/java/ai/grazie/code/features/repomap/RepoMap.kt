package ai.grazie.code.features.repomap

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.map
import org.jgrapht.graph.DefaultDirectedGraph

/**
 * A map of which files use which: an edge runs from a file to each file declaring a name it
 * refers to, labelled with those names.
 */
class RepoMap<Path : Any, Label : RepoMap.Label>(
    val select: FileSystemProvider.Select<Path>,
    val workspaceProvider: WorkspaceProvider<Path>,
) {
    /**
     * What an edge is labelled with: the name referred to.
     */
    interface Label {
        val text: String

        data class Name(override val text: String) : Label
    }

    private val graph = DefaultDirectedGraph<Path, LabeledEdge<Path, Label>>(null, null, false)

    val paths: Set<Path> get() = graph.vertexSet()

    fun addPath(path: Path) {
        graph.addVertex(path)
    }

    /**
     * Records that user refers to label declared in definer.
     */
    fun addReference(user: Path, definer: Path, label: Label) {
        graph.addVertex(user)
        graph.addVertex(definer)
        val edge = graph.getEdge(user, definer) ?: LabeledEdge<Path, Label>().also { graph.addEdge(user, definer, it) }
        edge.addLabel(label.text)
    }

    fun getEdgeSource(edge: LabeledEdge<Path, Label>): Path = graph.getEdgeSource(edge)

    fun getEdgeTarget(edge: LabeledEdge<Path, Label>): Path = graph.getEdgeTarget(edge)

    /**
     * The edges from path, those with more labels first, then by target path.
     */
    fun outgoingEdges(path: Path): List<LabeledEdge<Path, Label>> {
        if (!graph.containsVertex(path)) return emptyList()
        val byLabelCount = compareByDescending<LabeledEdge<Path, Label>> { it.labels.size }
        return graph.outgoingEdgesOf(path).sortedWith(EdgeNodeComparator(EdgeLabelComparator(byLabelCount), this, useTargetNode = true))
    }

    /**
     * Orders paths by how many files use them, most used first, then by absolute path.
     */
    fun comparator(): Comparator<Path> =
        PathScoreComparator(compareByDescending { if (graph.containsVertex(it)) graph.inDegreeOf(it) else 0 }, select)

    /**
     * For every other path that uses a file origin uses, how many such files the two share.
     */
    fun getPathsWithCommonOutgoingEdges(origin: Path): Map<Path, Int> {
        if (!graph.containsVertex(origin)) return emptyMap()
        val counts = LinkedHashMap<Path, Int>()
        for (edge in graph.outgoingEdgesOf(origin)) {
            for (incoming in graph.incomingEdgesOf(getEdgeTarget(edge))) {
                val user = getEdgeSource(incoming)
                if (user != origin) counts.merge(user, 1, Int::plus)
            }
        }
        return counts
    }

    companion object {
        /**
         * The map of the given files: each of their references resolved, definers in excluded
         * paths left out, and references within one file dropped.
         */
        suspend fun <Path : Any, Reference> build(
            files: List<Path>,
            select: FileSystemProvider.Select<Path>,
            workspaceProvider: WorkspaceProvider<Path>,
            referenceProvider: ReferenceProvider<Path, Reference>,
            resolveProvider: ResolveProvider<Path, Reference>,
        ): RepoMap<Path, Label.Name> {
            val repoMap = RepoMap<Path, Label.Name>(select, workspaceProvider)
            for (file in files) {
                repoMap.addPath(file)
                referenceProvider.references(file).collect { reference ->
                    val label = Label.Name(referenceProvider.name(reference))
                    val definers = resolveProvider.resolve(reference).map<SourcePosition<Path>, Pair<Path?, SourcePosition<Path>>> { file to it }
                    ResolveReferencesFilter(definers, repoMap).collect { (user, definer) ->
                        if (user != null && user != definer.path) repoMap.addReference(user, definer.path, label)
                    }
                }
            }
            return repoMap
        }
    }
}
