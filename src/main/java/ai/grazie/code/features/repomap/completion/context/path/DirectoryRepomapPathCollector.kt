/*
 * Builds one RepoMap over a file's directory, emits the origin's outgoing edges, then runs
 * FindSimilarPathCollector on the same map into the same flow.
 */
package ai.grazie.code.features.repomap.completion.context.path

import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.listDirectoryFiles
import ai.grazie.code.features.repomap.FindSimilarPathCollector
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.toList

/**
 * Builds the repo map of the origin's directory (its workspace files within the size limit) and
 * emits the files declaring what the origin refers to, most referred first, then the files of
 * the directory that use the same files as the origin.
 */
class DirectoryRepomapPathCollector<Path : Any, Reference>(
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val referenceProvider: ReferenceProvider<Path, Reference>,
    private val resolveProvider: ResolveProvider<Path, Reference>,
    private val configuration: PathCollector.Configuration,
) : PathCollector<Path> {
    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        // A path without a parent folder gives no context.
        val dir = fileSystemProviderSelect.parent(origin) ?: return
        // The origin is kept whatever its size or workspace status, so the map has its vertex and
        // edges; every other file must pass both checks.
        val files = listDirectoryFiles(dir, fileSystemProviderSelect)
            .filter { it == origin || workspaceProvider.isInWorkspace(it) && fileSystemProviderRead.size(it) <= configuration.fileSizeLimit }
            .toList()
        // Every listed file's references are resolved here, so the cost grows with the directory's
        // size.
        val repoMap = RepoMap.build(files, fileSystemProviderSelect, workspaceProvider, referenceProvider, resolveProvider)
        // Edges with more referred names come first, e.g. a target named 3 times precedes one
        // named once.
        for (edge in repoMap.outgoingEdges(origin)) {
            val definer = repoMap.getEdgeTarget(edge)
            // A definer can lie outside the filtered directory files, so its size is checked again
            // here.
            if (fileSystemProviderRead.size(definer) <= configuration.fileSizeLimit) emit(ContextPath(definer, "OutgoingEdges"))
        }
        // with() makes the similar-path collector's emitPaths write into this flow, after the
        // definers.
        with(FindSimilarPathCollector(repoMap)) { emitPaths(origin, offset) }
    }
}
