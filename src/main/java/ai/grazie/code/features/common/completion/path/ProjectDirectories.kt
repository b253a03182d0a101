package ai.grazie.code.features.common.completion.path

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.isDirectory
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Every workspace directory reachable from dirs through parents and subdirectories, nearest
 * first: dirs themselves, then the directories one step away from them, and so on.
 */
fun <Path> traverseAllProjectDirectoriesFrom(
    dirs: List<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
): Flow<Path> = flow {
    val visited = HashSet<Path>(dirs)
    val queue = ArrayDeque(dirs)
    while (queue.isNotEmpty()) {
        val dir = queue.removeFirst()
        emit(dir)
        val neighbours = listOfNotNull(fileSystemProviderSelect.parent(dir)) +
            fileSystemProviderSelect.list(dir).filter { fileSystemProviderSelect.isDirectory(it) }
        for (next in neighbours) {
            if (next !in visited && workspaceProvider.isInWorkspace(next)) {
                visited += next
                queue += next
            }
        }
    }
}
