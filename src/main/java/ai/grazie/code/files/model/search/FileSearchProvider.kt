package ai.grazie.code.files.model.search

import kotlinx.coroutines.flow.Flow

/**
 * Finds files and folders by their path.
 */
interface FileSearchProvider<Path> {
    /**
     * Paths whose last names are components, in order: ["foo", "bar"] finds every ".../foo/bar".
     */
    fun searchFiles(components: List<String>, type: Type, limit: Int): Flow<Path>

    /**
     * Paths whose absolute path string matches the glob pattern.
     */
    fun searchByGlob(pattern: String, type: Type, limit: Int, caseSensitive: Boolean): Flow<Path>

    enum class Type {
        Directories,
        FilesAndDirectories,
    }
}
