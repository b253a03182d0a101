/*
 * Lets code that works with VirtualPath use providers built for InputPath. Each of Read, Write and
 * Select runs its path arguments through toOriginalPath and passes the call to the wrapped
 * provider; Select also runs returned paths back through toMappedPath. All three extend
 * PathMapping.Virtual, built from a Select over InputPath, and get serialization from
 * VfsSerializationProvider. ReadOnly and ReadWrite join the VirtualPath provider contracts with
 * PathMapping.
 */
package ai.grazie.code.files.vfs.mapped

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.provider.VfsSerializationProvider

object MappedFileSystem {
    interface ReadOnly<InputPath> : FileSystemProvider.ReadOnly<VirtualPath>, PathMapping<InputPath, VirtualPath>

    /**
     * Read needs a Select as well as a Read provider, because the mapping base class is built from
     * the Select; content and size come only from read.
     */
    class Read<InputPath>(
        root: InputPath,
        select: FileSystemProvider.Select<InputPath>,
        val read: FileSystemProvider.Read<InputPath>,
    ) : PathMapping.Virtual<InputPath>(select), FileSystemProvider.Read<VirtualPath>, FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider {
        override val root: InputPath = root

        override suspend fun read(path: VirtualPath): ByteArray {
            val path = toOriginalPath(path)
            return read.read(path)
        }

        override suspend fun size(path: VirtualPath): Long {
            val path = toOriginalPath(path)
            return read.size(path)
        }
    }

    interface ReadWrite<InputPath> : FileSystemProvider.ReadWrite<VirtualPath>, PathMapping<InputPath, VirtualPath>

    class Write<InputPath>(
        root: InputPath,
        select: FileSystemProvider.Select<InputPath>,
        private val write: FileSystemProvider.Write<InputPath>,
    ) : PathMapping.Virtual<InputPath>(select), FileSystemProvider.Write<VirtualPath>, FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider {
        override val root: InputPath = root

        /**
         * Only the parent is mapped; name goes to the wrapped provider unchanged.
         */
        override suspend fun create(parent: VirtualPath, name: String, type: FileMetadata.FileType) {
            val parent = toOriginalPath(parent)
            return write.create(parent, name, type)
        }

        override suspend fun write(path: VirtualPath, content: ByteArray) {
            val path = toOriginalPath(path)
            return write.write(path, content)
        }

        /**
         * Source and target are mapped separately, so each goes through the mapping on its own
         * before the move.
         */
        override suspend fun move(source: VirtualPath, target: VirtualPath) {
            val source = toOriginalPath(source)
            val target = toOriginalPath(target)
            return write.move(source, target)
        }

        override suspend fun delete(parent: VirtualPath, name: String) {
            val parent = toOriginalPath(parent)
            return write.delete(parent, name)
        }
    }

    class Select<InputPath>(
        override val root: InputPath,
        select: FileSystemProvider.Select<InputPath>,
    ) : PathMapping.Virtual<InputPath>(select), FileSystemProvider.Select<VirtualPath>, FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider {
        override suspend fun metadata(path: VirtualPath): FileMetadata? {
            // A virtual path with no original form gives null metadata without calling the wrapped
            // Select.
            val path = toOriginalPath(path) ?: return null
            return originalSelect.metadata(path)
        }

        override suspend fun list(path: VirtualPath): List<VirtualPath> {
            val path = toOriginalPath(path)
            // mapNotNull drops children with no mapped form, so this listing can be shorter than
            // the wrapped one.
            return originalSelect.list(path).mapNotNull { toMappedPath(it) }
        }

        override suspend fun parent(path: VirtualPath): VirtualPath? {
            val path = toOriginalPath(path)
            // The result is null when the original has no parent and also when that parent has no
            // mapped form.
            return originalSelect.parent(path)?.let { toMappedPath(it) }
        }

        override suspend fun relativize(root: VirtualPath, path: VirtualPath): String? {
            val root = toOriginalPath(root)
            val path = toOriginalPath(path)
            // The wrapped provider returns a relative string, not a path, so nothing is mapped
            // back.
            return originalSelect.relativize(root, path)
        }

        override suspend fun exists(path: VirtualPath): Boolean {
            val path = toOriginalPath(path)
            return originalSelect.exists(path)
        }
    }
}
