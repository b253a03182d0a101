package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy

/**
 * A file context is picked when its lines' IoU with the current file reaches iouThreshold, best
 * first, postSortLimit of them among the first preSortLimit.
 */
data class JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration(
    val commonStrategyConfiguration: ContextCollectionStrategy.Configuration = ContextCollectionStrategy.Configuration(),
    val pathDistanceCollectorConfiguration: PathCollector.Configuration = PathCollector.Configuration(),
    val importedPathCollectorConfiguration: PathCollector.Configuration = PathCollector.Configuration(),
    val iouThreshold: Double = 0.1,
    val preSortLimit: Int = Int.MAX_VALUE,
    val postSortLimit: Int = 1,
)
