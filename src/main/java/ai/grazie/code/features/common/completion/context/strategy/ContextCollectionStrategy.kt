package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.ContextItem
import ai.grazie.code.features.common.completion.context.collector.ContextCollector
import ai.grazie.code.features.common.completion.context.picker.ContextPicker
import ai.grazie.code.features.common.completion.context.scorer.ContextScorer
import ai.grazie.code.features.common.completion.textOf
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

/**
 * Collects the completion context for a position: the collector's items from workspace files
 * other than the current one, each scored by every scorer against the current file's text near
 * the position, then the picks of every picker in turn, each item once.
 */
class ContextCollectionStrategy<Path>(
    private val contextCollector: ContextCollector<Path>,
    private val contextScorers: List<ContextScorer<Path>>,
    private val contextPickers: List<ContextPicker<Path>>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    private val configuration: Configuration,
    private val cache: Cache<Path>,
) {
    /**
     * Only the first preScoreLimit items are scored; collection stops at softTimeout, keeping the
     * items collected so far.
     */
    suspend fun collect(
        path: Path,
        offset: Int,
        preScoreLimit: Int = Int.MAX_VALUE,
        softTimeout: Duration = Duration.INFINITE,
    ): List<ContextItem<Path>> = cache.getOrCompute(path, offset) {
        val text = documentProvider.textOf(path) ?: return@getOrCompute emptyList()
        val currentText = window(text, offset, configuration.currentFileLengthLimit)
        val collected = ArrayList<ContextItem<Path>>()
        withTimeoutOrNull(softTimeout) {
            contextCollector.collect(path, offset)
                .filter { it.path != path && workspaceProvider.isInWorkspace(it.path) }
                .take(preScoreLimit)
                .collect { collected += it }
        }
        val scored = collected.map { context ->
            if (contextScorers.isEmpty()) context
            else context.copy(metrics = context.metrics + contextScorers.associate { it.key to it.score(currentText, context) })
        }
        contextPickers.flatMap { it.pick(scored) }.distinct()
    }

    /**
     * At most limit characters of text around offset.
     */
    private fun window(text: String, offset: Int, limit: Int): String {
        if (text.length <= limit) return text
        val start = (offset - limit / 2).coerceIn(0, text.length - limit)
        return text.substring(start, start + limit)
    }

    /**
     * currentFileLengthLimit: how much of the current file, around the position, the scorers see.
     */
    data class Configuration(val currentFileLengthLimit: Int = 64 * 1024)

    /**
     * Keeps a computed context for positions where it would come out the same.
     */
    interface Cache<Path> {
        suspend fun getOrCompute(path: Path, offset: Int, compute: suspend () -> List<ContextItem<Path>>): List<ContextItem<Path>>
    }
}
