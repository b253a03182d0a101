package ai.grazie.code.features.common.completion.context.path

import ai.grazie.code.features.common.completion.path.traverseAllProjectDirectoriesFrom
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.isDirectory
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.map
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * A file chosen as a source of context, with the reason it was chosen.
 */
data class ContextPath<out Path>(val path: Path, val reason: String)

/**
 * Finds the files that may give context for a position (origin file, offset in it).
 */
interface PathCollector<Path> {
    suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int)

    /**
     * fileSizeLimit: larger files are left out. The search-everywhere fallback of the import
     * collectors stops after searchEverywhereLimit matches or searchEverywhereTimeout.
     */
    data class Configuration(
        val fileSizeLimit: Long = 100 * 1024,
        val searchEverywhereLimit: Int = 20,
        val searchEverywhereTimeout: Duration = 1.seconds,
    )
}

fun <Path> PathCollector<Path>.paths(origin: Path, offset: Int): Flow<ContextPath<Path>> =
    flow { emitPaths(origin, offset) }

/**
 * The paths of every collector in turn.
 */
class AggregatedPathCollector<Path>(private val pathCollectors: List<PathCollector<Path>>) : PathCollector<Path> {
    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        for (collector in pathCollectors) with(collector) { emitPaths(origin, offset) }
    }
}

/**
 * The files of dir, without its subdirectories.
 */
fun <Path> listDirectoryFiles(dir: Path, fileSystemProviderSelect: FileSystemProvider.Select<Path>): Flow<Path> = flow {
    for (child in fileSystemProviderSelect.list(dir)) {
        if (!fileSystemProviderSelect.isDirectory(child)) emit(child)
    }
}

/**
 * Emits, once each, the files of files that are in the workspace, of one of languages, within
 * fileSizeLimit and not origin itself.
 */
suspend fun <Path> FlowCollector<ContextPath<Path>>.emitSourceFiles(
    origin: Path,
    files: Flow<Path>,
    reason: String,
    languages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>?,
    fileSizeLimit: Long,
) {
    val seen = HashSet<Path>()
    files.collect { file ->
        if (file == origin || !seen.add(file)) return@collect
        if (workspaceProvider != null && !workspaceProvider.isInWorkspace(file)) return@collect
        if (languageProvider.language(file)?.let { it in languages } != true) return@collect
        if (fileSystemProviderRead.size(file) > fileSizeLimit) return@collect
        emit(ContextPath(file, reason))
    }
}

/**
 * The source files that files gives for an origin, as emitSourceFiles takes them.
 */
open class SourceFilesPathCollector<Path>(
    private val reason: String,
    private val languages: LanguageSet,
    private val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>?,
    private val fileSizeLimit: Long,
    private val files: suspend (origin: Path) -> Flow<Path>,
) : PathCollector<Path> {
    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) =
        emitSourceFiles(origin, files(origin), reason, languages, languageProvider, fileSystemProviderRead, workspaceProvider, fileSizeLimit)
}

/**
 * Files of the language set nearest to the origin by directory steps: its own directory first,
 * then the parent and subdirectories, and so on through the workspace.
 */
class PathDistancePathCollector<Path>(
    private val languageSet: LanguageSet,
    private val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val configuration: PathCollector.Configuration,
) : PathCollector<Path> {
    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        val dir = fileSystemProviderSelect.parent(origin) ?: return
        val files = flow {
            traverseAllProjectDirectoriesFrom(listOf(dir), fileSystemProviderSelect, workspaceProvider)
                .collect { emitAll(listDirectoryFiles(it, fileSystemProviderSelect)) }
        }
        emitSourceFiles(origin, files, "PathDistance", languageSet, languageProvider, fileSystemProviderRead, workspaceProvider, configuration.fileSizeLimit)
    }
}

/**
 * One run of the collector for a position serves every caller collecting the same position
 * while the scope lives, instead of running once per caller.
 */
fun <Path> PathCollector<Path>.shareIn(scope: CoroutineScope, started: SharingStarted, replay: Int): PathCollector<Path> =
    SharedPathCollector(this, scope, started, replay)

private class SharedPathCollector<Path>(
    private val collector: PathCollector<Path>,
    private val scope: CoroutineScope,
    private val started: SharingStarted,
    private val replay: Int,
) : PathCollector<Path> {
    private var last: Pair<Pair<Path, Int>, SharedFlow<Result<ContextPath<Path>>?>>? = null

    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        val shared = synchronized(this@SharedPathCollector) {
            // A run is shared only while its replay still holds everything it has emitted.
            last?.takeIf { it.first == origin to offset && it.second.replayCache.size < replay }?.second
                // A null after the last path tells the subscribers the collection has ended; a
                // failure before it passes the error on to them.
                ?: collector.paths(origin, offset)
                    .map<ContextPath<Path>, Result<ContextPath<Path>>?> { Result.success(it) }
                    .catch { emit(Result.failure(it)) }
                    .onCompletion { if (it == null) emit(null) }
                    .shareIn(scope, started, replay)
                    .also { last = (origin to offset) to it }
        }
        shared.takeWhile { it != null }.collect { emit(it!!.getOrThrow()) }
    }
}
