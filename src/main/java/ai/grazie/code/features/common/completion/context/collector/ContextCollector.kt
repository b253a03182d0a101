package ai.grazie.code.features.common.completion.context.collector

import ai.grazie.code.features.common.completion.context.ContextItem
import ai.grazie.code.features.common.completion.context.extractor.ContextExtractor
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.paths
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Gathers the context items for a position (origin file, offset in it).
 */
interface ContextCollector<Path> {
    fun collect(origin: Path, offset: Int): Flow<ContextItem<Path>>
}

/**
 * Takes context from each path the collector finds, once per path, by the extractor.
 */
class PathContextCollector<Path>(
    private val pathCollector: PathCollector<Path>,
    private val contextExtractor: ContextExtractor<Path>,
) : ContextCollector<Path> {
    override fun collect(origin: Path, offset: Int): Flow<ContextItem<Path>> = flow {
        val seen = HashSet<Path>()
        pathCollector.paths(origin, offset).collect { path ->
            if (seen.add(path.path)) contextExtractor.extract(path)?.let { emit(it) }
        }
    }
}

/**
 * The items of every collector in turn.
 */
class AggregatedContextCollector<Path>(private val contextCollectors: List<ContextCollector<Path>>) : ContextCollector<Path> {
    override fun collect(origin: Path, offset: Int): Flow<ContextItem<Path>> = flow {
        for (collector in contextCollectors) emitAll(collector.collect(origin, offset))
    }
}
