/*
 * Holds the common strategy settings and two separate path collector settings, for current-package
 * paths and for imported paths, so copy() can change one without the other; each defaults to a new
 * instance.
 */
package ai.grazie.code.features.kotlin.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy

data class KotlinPackageAndImportedDeclarationsStrategyConfiguration(
    val commonStrategyConfiguration: ContextCollectionStrategy.Configuration = ContextCollectionStrategy.Configuration(),
    val currentPackagePathCollectorConfiguration: PathCollector.Configuration = PathCollector.Configuration(),
    val importedPathCollectorConfiguration: PathCollector.Configuration = PathCollector.Configuration(),
)
