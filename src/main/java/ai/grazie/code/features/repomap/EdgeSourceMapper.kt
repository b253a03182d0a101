/*
 * Wraps RepoMap.getEdgeSource as a function value that maps each labeled edge to its source node.
 */
package ai.grazie.code.features.repomap

private class EdgeSourceMapper<Path : Any, Label : RepoMap.Label>(val repoMap: RepoMap<Path, Label>) : (LabeledEdge<Path, Label>) -> Path? {
  override fun invoke(it: LabeledEdge<Path, Label>) = repoMap.getEdgeSource(it)
}
