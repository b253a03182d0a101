/*
 * Wraps just the common strategy settings, whose default lets scorers see 65,536 characters of the
 * file.
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy

data class JavaPackageDistanceStrategyConfiguration(
    val commonStrategyConfiguration: ContextCollectionStrategy.Configuration = ContextCollectionStrategy.Configuration(),
)
