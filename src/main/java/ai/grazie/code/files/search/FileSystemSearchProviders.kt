/*
 * Searches any file-system provider by walking it: walk emits the entries below a folder into a
 * flow collector, the file search filters those paths with a predicate on their relative or
 * absolute string, and the text search reads each text file and reports where a plain string or a
 * regular expression occurs in each line. The flows are cold, so nothing is read until they are
 * collected, and take ends the walk once enough results are out.
 */
package ai.grazie.code.files.search

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.isDirectory
import ai.grazie.code.files.model.filter.Glob
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

/**
 * Walks the folders below root through select, depth first and in listing order. Hidden entries
 * are skipped unless includeHidden is set; a folder is visited before its content.
 */
internal suspend fun <Path> FlowCollector<Path>.walk(
    path: Path,
    select: FileSystemProvider.Select<Path>,
    includeHidden: Boolean,
) {
    for (child in select.list(path)) {
        // An entry that vanished between listing and lookup is skipped.
        val metadata = select.metadata(child) ?: continue
        if (metadata.hidden && !includeHidden) continue
        emit(child)
        if (metadata.type == FileMetadata.FileType.Directory) walk(child, select, includeHidden)
    }
}

/**
 * Searches the paths below root of any file system, so it works on the local disk, on the
 * in-memory file system and inside a sandbox alike.
 */
class FileSystemFileSearchProvider<Path>(
    private val root: Path,
    private val select: FileSystemProvider.Select<Path>,
) : FileSearchProvider<Path> {
    override fun searchFiles(components: List<String>, type: FileSearchProvider.Type, limit: Int): Flow<Path> =
        search(type, limit) { path -> select.relativize(root, path)?.split('/')?.takeLast(components.size) == components }

    override fun searchByGlob(pattern: String, type: FileSearchProvider.Type, limit: Int, caseSensitive: Boolean): Flow<Path> {
        val glob = Glob(pattern, caseSensitive)
        return search(type, limit) { path -> glob.matches(select.toAbsolutePathString(path)) }
    }

    private fun search(type: FileSearchProvider.Type, limit: Int, accept: suspend (Path) -> Boolean): Flow<Path> = flow {
        // This walk always includes hidden entries.
        flow { walk(root, select, includeHidden = true) }.collect { path ->
            if (type == FileSearchProvider.Type.Directories && !select.isDirectory(path)) return@collect
            if (accept(path)) emit(path)
        }
    }.take(limit)
}

/**
 * Searches the text files below root of any file system, line by line; binary files are skipped.
 */
class FileSystemTextSearchProvider<Path>(
    private val root: Path,
    private val fs: FileSystemProvider.ReadOnly<Path>,
) : TextSearchProvider.Plain<Path>, TextSearchProvider.Regex<Path> {
    override fun searchEverywhere(text: String): Flow<TextSearchProvider.Match<Path>> = searchIn(root, text, false)

    /**
     * Finds non-overlapping occurrences, each search starting after the end of the previous one,
     * so "aa" in "aaaa" is found at 0 and 2; an empty query finds nothing.
     */
    override fun searchIn(path: Path, query: String, includeHidden: Boolean): Flow<TextSearchProvider.Match<Path>> =
        search(path, includeHidden) { line ->
            generateSequence(line.indexOf(query).takeIf { it >= 0 && query.isNotEmpty() }) { previous ->
                line.indexOf(query, previous + query.length).takeIf { it >= 0 }
            }.map { it until it + query.length }
        }

    override fun searchEverywhere(pattern: String, limit: Int, timeout: Duration): Flow<TextSearchProvider.Match<Path>> {
        // take is applied inside the timeout, so collection stops at limit; when timeout passes
        // first, withTimeoutOrNull ends the flow quietly with what was already emitted.
        val matches = searchIn(root, Regex(pattern), false).take(limit)
        return flow { withTimeoutOrNull(timeout) { matches.collect { emit(it) } } }
    }

    /**
     * Empty regex matches are dropped, so a pattern like "x*" does not report every position
     * between characters.
     */
    override fun searchIn(path: Path, regex: Regex, includeHidden: Boolean): Flow<TextSearchProvider.Match<Path>> =
        search(path, includeHidden) { line -> regex.findAll(line).filter { !it.range.isEmpty() }.map { it.range } }

    private fun search(path: Path, includeHidden: Boolean, find: (String) -> Sequence<IntRange>): Flow<TextSearchProvider.Match<Path>> = flow {
        val files = if (fs.isDirectory(path)) flow { walk(path, fs, includeHidden) } else flow { emit(path) }
        files.collect { file ->
            val metadata = fs.metadata(file) ?: return@collect
            if (metadata.type != FileMetadata.FileType.File || metadata.content == FileMetadata.FileContent.Binary) return@collect
            // Lines count from 1 and the end column is exclusive, so the inclusive range 2..4
            // becomes start 2, end 5.
            fs.read(file).decodeToString().lineSequence().forEachIndexed { index, line ->
                for (range in find(line)) emit(TextSearchProvider.Match(file, index + 1, range.first, range.last + 1))
            }
        }
    }
}
