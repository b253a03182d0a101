package ai.grazie.code.files.model.search

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.time.Duration

/**
 * Finds text in file contents, either as plain text or by a regular expression.
 */
object TextSearchProvider {
    /**
     * One occurrence: the line counts from 1, start and end are the columns of the found text in
     * that line (end exclusive).
     */
    data class Match<Path>(val path: Path, val lineNumber: Int, val start: Int, val end: Int)

    interface Plain<Path> {
        fun searchEverywhere(text: String): Flow<Match<Path>>

        /**
         * Searches the file at path, or every file below it when it is a folder.
         */
        fun searchIn(path: Path, query: String, includeHidden: Boolean): Flow<Match<Path>>
    }

    interface Regex<Path> {
        /**
         * Stops after limit matches or when timeout has passed, whichever comes first.
         */
        fun searchEverywhere(pattern: String, limit: Int, timeout: Duration): Flow<Match<Path>>

        fun searchIn(path: Path, regex: kotlin.text.Regex, includeHidden: Boolean): Flow<Match<Path>>
    }

    /**
     * The paths of the matches, each once, in the order first found.
     */
    fun <Path> distinctPaths(matches: Flow<Match<Path>>): Flow<Path> = flow {
        val seen = HashSet<Path>()
        matches.collect { if (seen.add(it.path)) emit(it.path) }
    }

    @JvmName("distinctPathsOf")
    fun <Path> Flow<Match<Path>>.distinctPaths(): Flow<Path> = distinctPaths(this)

    /**
     * For each folder, the matches of pattern in the files below it.
     */
    fun <Path> importedFilesTransform(search: Regex<Path>, pattern: kotlin.text.Regex): suspend (Path) -> Flow<Match<Path>> =
        { dir -> search.searchIn(dir, pattern, false) }
}
