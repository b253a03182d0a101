/*
 * Pairs the common strategy settings with one path collector's settings, each defaulting to a new
 * instance, so copy() can change either alone.
 */
package ai.grazie.code.features.kotlin.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy

data class KotlinPackageDeclarationsStrategyConfiguration(
    val commonStrategyConfiguration: ContextCollectionStrategy.Configuration = ContextCollectionStrategy.Configuration(),
    val pathCollectorConfiguration: PathCollector.Configuration = PathCollector.Configuration(),
)
