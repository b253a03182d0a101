/*
 * Wraps listDirectoryFiles as a callable object bound to one fileSystemProviderSelect, so callers
 * can list a directory's files by invoking the collector with that directory.
 */
package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.common.completion.context.path.listDirectoryFiles
import ai.grazie.code.files.model.FileSystemProvider

internal class NearbyFilesCollector<Path>(private val fileSystemProviderSelect: FileSystemProvider.Select<Path>) {
    /**
     * Lists the files of dir through fileSystemProviderSelect.
     */
    suspend operator fun invoke(dir: Path) = listDirectoryFiles(dir, fileSystemProviderSelect)
}
