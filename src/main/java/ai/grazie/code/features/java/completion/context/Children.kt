package ai.grazie.code.features.java.completion.context

import ai.grazie.code.features.common.completion.context.path.listDirectoryFiles
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.Flow

/**
 * The files directly in dir.
 */
internal fun <Path> FileSystemProvider.Select<Path>.children(dir: Path): Flow<Path> = listDirectoryFiles(dir, this)
