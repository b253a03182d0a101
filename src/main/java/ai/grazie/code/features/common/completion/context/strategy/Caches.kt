package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.ContextItem
import ai.grazie.code.features.common.completion.textOf
import ai.grazie.code.files.model.DocumentProvider
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the last computed context, for as long as its key stays the same.
 */
abstract class LastValueCache<Path> : ContextCollectionStrategy.Cache<Path> {
    private val mutex = Mutex()
    private var last: Pair<Any?, List<ContextItem<Path>>>? = null

    protected abstract suspend fun key(path: Path, offset: Int): Any?

    override suspend fun getOrCompute(path: Path, offset: Int, compute: suspend () -> List<ContextItem<Path>>): List<ContextItem<Path>> {
        val key = key(path, offset)
        mutex.withLock { last?.takeIf { it.first == key }?.let { return it.second } }
        return compute().also { value -> mutex.withLock { last = key to value } }
    }
}

/**
 * Reuses the context while the position stays on the same line of the same file and the text
 * outside that line is unchanged, so typing within a line computes it once.
 */
class CurrentLineCache<Path>(private val documentProvider: DocumentProvider<Path, *>) : LastValueCache<Path>() {
    override suspend fun key(path: Path, offset: Int): Any? {
        val text = documentProvider.textOf(path) ?: return null
        val at = offset.coerceIn(0, text.length)
        val lineStart = text.lastIndexOf('\n', at - 1) + 1
        val lineEnd = text.indexOf('\n', at).let { if (it < 0) text.length else it }
        return Triple(path, text.substring(0, lineStart), text.substring(lineEnd))
    }
}

/**
 * Reuses the context while the position stays in the same file.
 */
class CurrentFileCache<Path> : LastValueCache<Path>() {
    override suspend fun key(path: Path, offset: Int): Any? = path
}
