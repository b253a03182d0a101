package ai.grazie.code.features.repomap

import java.util.Comparator

/**
 * Compares elements based on their nodes if the initial comparison results in equality.
 *
 * This comparator first applies a base comparison function.
 * If it considers the elements equal, the absolute path strings of their nodes are compared as a tiebreaker.
 *
 * @param Path The type representing nodes connected by edges in 'LabeledEdge'.
 * @param T The type of elements that must extend from [LabeledEdge].
 * @property compare The base comparison function for [T].
 * @property repoMap The [RepoMap] providing the edge nodes and their conversion to absolute path strings.
 * @property useTargetNode A flag indicating whether to use the target node or source node for tiebreaking comparisons.
 */
class EdgeNodeComparator<Path : Any, Label : RepoMap.Label, T : LabeledEdge<Path, Label>>(
  val compare: Comparator<T>,
  val repoMap: RepoMap<Path, Label>,
  val useTargetNode: Boolean,
) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // The base comparator always wins when it reports a difference; the node path is only a
    // tiebreaker.
    val previousCompare = compare.compare(a, b)
    if (previousCompare != 0)
      return previousCompare

    // useTargetNode chooses whether the target or the source node of each edge is turned into an
    // absolute path string.
    val nodeA = repoMap.select.toAbsolutePathString(a.node())
    val nodeB = repoMap.select.toAbsolutePathString(b.node())
    // The comparison is case-sensitive and lexicographic, so edges whose nodes share one path
    // still compare as equal.
    return nodeA.compareTo(nodeB)
  }

  // Target or source node of the edge, depending on useTargetNode
  private fun T.node() = if (useTargetNode) repoMap.getEdgeTarget(this) else repoMap.getEdgeSource(this)
}
