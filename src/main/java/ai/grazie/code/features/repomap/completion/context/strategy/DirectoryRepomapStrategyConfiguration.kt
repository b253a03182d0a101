/*
 * Holds the size limits for the directory repomap strategy and converts them into the
 * configuration types of the generic strategy and the path collector.
 */
package ai.grazie.code.features.repomap.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy

/**
 * With the defaults, currentFileLengthLimit is 64 * 1024 = 65536 and fileSizeLimit is 100 * 1024 =
 * 102400.
 */
data class DirectoryRepomapStrategyConfiguration(
    val currentFileLengthLimit: Int = 64 * 1024,
    val fileSizeLimit: Long = 100 * 1024,
) {
    /**
     * Each access builds a new Configuration object.
     */
    val commonStrategyConfiguration: ContextCollectionStrategy.Configuration
        get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit = currentFileLengthLimit)

    val pathCollectorConfiguration: PathCollector.Configuration
        get() = PathCollector.Configuration(fileSizeLimit = fileSizeLimit)
}
