package ai.grazie.code.features.repomap

import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import kotlinx.coroutines.flow.FlowCollector

/**
 * Provides functionality to collect and emit paths that share outgoing edges with a given origin path
 * using the [RepoMap].
 *
 * @param repoMap A repository map used for path comparison and retrieval of similar paths.
 */
class FindSimilarPathCollector<Path : Any>(val repoMap: RepoMap<Path, *>) : PathCollector<Path> {
  /**
   * Emits paths that share outgoing edges with the given origin path.
   *
   * Paths are sorted primarily by the number of common outgoing edges in descending order, with the
   * repository map's path comparator applied to paths that have equal numbers.
   *
   * @param offset Not used in the current implementation.
   */
  override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
    // The comparator is fetched once and reused for every tie during this sort.
    val pathComparator = repoMap.comparator()

    // Paths are emitted by count of shared outgoing edges, highest first. For counts {A: 3, B: 5},
    // B is emitted before A. Equal counts fall back to the path comparator.
    repoMap.getPathsWithCommonOutgoingEdges(origin).entries
      .sortedWith(compareByDescending<Map.Entry<Path, Int>> { it.value }
        .thenBy(pathComparator) { it.key })
      .forEach { (path) ->
        emit(ContextPath(path, "CommonOutgoingEdges"))
      }
  }
}
