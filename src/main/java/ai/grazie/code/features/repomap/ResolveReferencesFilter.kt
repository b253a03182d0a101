package ai.grazie.code.features.repomap

import ai.grazie.code.insight.model.SourcePosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A filter over a flow of pairs with definer positions
 * that excludes pairs whose definer lies in an excluded path.
 *
 * This filter uses a [WorkspaceExclusionFilter] to check and exclude
 * definers that the workspace provider reports as excluded.
 *
 * @param Node The type representing nodes.
 * @property upstream The input flow of pairs to be filtered.
 * @property repoMap The [RepoMap] whose workspace provider is used for exclusion checks.
 */
class ResolveReferencesFilter<Node : Any, Label : RepoMap.Label>(
  private val upstream: Flow<Pair<Node?, SourcePosition<Node>>>,
  private val repoMap: RepoMap<Node, Label>,
) : Flow<Pair<Node?, SourcePosition<Node>>> {
  override suspend fun collect(collector: FlowCollector<Pair<Node?, SourcePosition<Node>>>) {
    // Each collect call starts a fresh collection of upstream, wrapping the given collector.
    // Excluded definers are therefore filtered on every collection, and upstream order is kept.
    upstream.collect(WorkspaceExclusionFilter(collector, repoMap))
  }
}
