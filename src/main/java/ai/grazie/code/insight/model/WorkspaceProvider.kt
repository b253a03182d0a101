package ai.grazie.code.insight.model

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.contains

/**
 * Tells which paths belong to the project the user works on.
 */
interface WorkspaceProvider<Path> {
    suspend fun isInWorkspace(path: Path): Boolean

    /**
     * An excluded path lies in the workspace but holds no sources of its own (build output,
     * hidden folders and the like).
     */
    suspend fun Path.isExcluded(): Boolean

    /**
     * The workspace is everything below root except the excluded paths: those with a hidden
     * (dot) folder or file on the way, or a folder named in excludedNames.
     */
    class Root<Path>(
        private val root: Path,
        private val select: FileSystemProvider.Select<Path>,
        private val excludedNames: Set<String> = setOf("build", "target", "out", "node_modules", "__pycache__"),
    ) : WorkspaceProvider<Path> {
        override suspend fun isInWorkspace(path: Path): Boolean = root.contains(path, select) && !path.isExcluded()

        override suspend fun Path.isExcluded(): Boolean {
            val inRoot = select.relativize(root, this) ?: return false
            return inRoot.split('/').any { it.startsWith(".") && it != "." && it != ".." || it in excludedNames }
        }
    }
}
