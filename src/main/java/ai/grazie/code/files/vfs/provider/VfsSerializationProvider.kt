/*
 * Holds no state and converts between VirtualPath and strings, plus name and extension lookups;
 * VfsFileSystemProvider delegates its serialization here. Absolute strings come from toString and
 * are parsed back with VirtualPath.of, while relative strings are resolved against a base path.
 */
package ai.grazie.code.files.vfs.provider

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.vfs.VirtualPath

object VfsSerializationProvider : FileSystemProvider.Serialization<VirtualPath> {
    @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
    override fun toPathString(path: VirtualPath): String {
        return toAbsolutePathString(path)
    }

    override fun toAbsolutePathString(path: VirtualPath): String {
        return path.toString()
    }

    /**
     * This is not part of the Serialization interface, so it is reachable only through this object
     * and not through the delegating provider.
     */
    fun toRelativePathString(path: VirtualPath): String {
        return path.toRelativeString()
    }

    override suspend fun name(path: VirtualPath): String? {
        return path.name
    }

    override suspend fun extension(path: VirtualPath): String? {
        return path.extension
    }

    override fun fromAbsoluteString(path: String): VirtualPath {
        return VirtualPath.of(path)
    }

    /**
     * The string is resolved against base rather than parsed on its own.
     */
    override fun fromRelativeString(base: VirtualPath, path: String): VirtualPath {
        return base.resolve(path)
    }
}
