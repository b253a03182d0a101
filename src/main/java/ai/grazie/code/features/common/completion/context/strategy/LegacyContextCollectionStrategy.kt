package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.ContextItem
import kotlin.time.Duration

/**
 * A strategy known by name, collecting within fixed limits.
 */
interface LegacyContextCollectionStrategy<Path> {
    val name: String
    val description: String

    suspend fun collect(path: Path, offset: Int): List<ContextItem<Path>>
}

/**
 * Builds the strategy on first use and collects with it, scoring at most preScoreLimit items and
 * collecting for at most softTimeout.
 */
class LegacyContextCollectionStrategyDelegate<Path>(
    override val name: String,
    override val description: String,
    strategy: () -> ContextCollectionStrategy<Path>,
    private val preScoreLimit: Int,
    private val softTimeout: Duration,
) : LegacyContextCollectionStrategy<Path> {
    private val delegate by lazy(strategy)

    override suspend fun collect(path: Path, offset: Int): List<ContextItem<Path>> =
        delegate.collect(path, offset, preScoreLimit, softTimeout)
}
