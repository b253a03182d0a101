/*
 * Translates paths between an original file system, reached through a FileSystemProvider.Select,
 * and a virtual path space rooted at root. In Virtual, an incoming VirtualPath becomes a relative
 * string resolved against root, and the reverse direction relativizes an original path against
 * root. Both directions throw OutOfMappedFileSystemException for paths outside root, and the
 * String overloads delegate to the typed ones.
 */
package ai.grazie.code.files.vfs.mapped

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.contains
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.provider.VfsSerializationProvider

public interface PathMapping<InputPath, OutputPath> {

    public val root: InputPath

    public suspend fun toOriginalPath(path: OutputPath): InputPath

    public suspend fun toOriginalPath(path: String): InputPath

    public suspend fun toAbsoluteOriginalPath(path: InputPath): String

    public suspend fun toMappedPath(path: InputPath): OutputPath

    public suspend fun toMappedPath(path: String): OutputPath

    public suspend fun toAbsoluteMappedPath(path: OutputPath): String

    public abstract class Virtual<Path>(
        protected val originalSelect: FileSystemProvider.Select<Path>,
    ) : PathMapping<Path, VirtualPath> {

        override suspend fun toOriginalPath(path: VirtualPath): Path {
            val relativePath = originalSelect.fromRelativeString(root, VfsSerializationProvider.toRelativePathString(path))
            // Resolving against root can still escape it (for example through parent segments), so
            // the resolved path is checked again.
            if (!root.contains(relativePath, originalSelect)) throw OutOfMappedFileSystemException("$path")
            return relativePath
        }

        override suspend fun toOriginalPath(path: String): Path = toOriginalPath(VirtualPath(path))

        override suspend fun toAbsoluteOriginalPath(path: Path): String = originalSelect.toAbsolutePathString(path)

        override suspend fun toMappedPath(path: Path): VirtualPath {
            if (!root.contains(path, originalSelect)) throw OutOfMappedFileSystemException("$path")
            // Relativizing can still yield null, which is treated as out of the mapping too.
            return VirtualPath(originalSelect.relativize(root, path) ?: throw OutOfMappedFileSystemException("$path"))
        }

        /**
         * The string is read as relative to root, so the containment check still applies.
         */
        override suspend fun toMappedPath(path: String): VirtualPath = toMappedPath(originalSelect.fromRelativeString(root, path))

        override suspend fun toAbsoluteMappedPath(path: VirtualPath): String = VfsSerializationProvider.toAbsolutePathString(path)
    }
}
