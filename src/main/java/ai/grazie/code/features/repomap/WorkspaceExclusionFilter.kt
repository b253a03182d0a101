package ai.grazie.code.features.repomap

import ai.grazie.code.insight.model.SourcePosition
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that filters out pairs whose definer lies in an excluded path, collecting only the others.
 *
 * This class ensures that only pairs whose definer path is not excluded by the workspace provider
 * are forwarded to the target collector.
 *
 * @param Node The type representing nodes connected by edges in 'LabeledEdge'.
 * @property collector The downstream [FlowCollector] to forward valid pairs to.
 * @property repoMap The [RepoMap] containing the workspace provider used to check for exclusion.
 */
class WorkspaceExclusionFilter<Node : Any, Label : RepoMap.Label>(
  private val collector: FlowCollector<Pair<Node?, SourcePosition<Node>>>,
  private val repoMap: RepoMap<Node, Label>,
) : FlowCollector<Pair<Node?, SourcePosition<Node>>> {

  /**
   * Emits the pair to the downstream collector if the path of its definer is not excluded.
   *
   * @param value A pair whose second component is the definer position.
   */
  override suspend fun emit(value: Pair<Node?, SourcePosition<Node>>) {
    // Only the definer decides the outcome; the first component, which may be null, plays no part.
    val (_, definer) = value // Extract definer from the pair
    // isExcluded is resolved within the workspace provider's scope, so the check must stay inside
    // this with block.
    with(repoMap.workspaceProvider) {
      if (definer.path.isExcluded()) { // Check if the definer's path is excluded
        return@emit // Skip emitting for excluded definers
      }
    }
    // Accepted pairs are forwarded one at a time in upstream order, without buffering or changes.
    collector.emit(value) // Emit non-excluded values to the downstream collector
  }
}
