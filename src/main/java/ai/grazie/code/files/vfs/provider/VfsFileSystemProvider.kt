/*
 * Adapts a VirtualFileSystem to the FileSystemProvider contracts. Path/string conversion is
 * delegated to the VfsSerializationProvider object, while the query and read/write methods look up
 * or change the shared fs. A path is classified by looking it up both as a file and as a folder.
 * Reads of a missing file return empty bytes and zero size rather than failing, whereas listing a
 * missing folder throws.
 */
package ai.grazie.code.files.vfs.provider

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.memory.VirtualFileSystem
import ai.grazie.code.files.vfs.memory.writeFile

class VfsFileSystemProvider(
    private val fs: VirtualFileSystem,
) : FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider,
    FileSystemProvider.Select<VirtualPath>,
    FileSystemProvider.ReadWrite<VirtualPath> {
    override suspend fun metadata(path: VirtualPath): FileMetadata? {
        val file = fs.getFile(path)
        val folder = fs.getFolder(path)
        // Both lookups run, and if the path resolves as both a file and a folder, the file branch
        // wins.
        return when {
            file != null -> FileMetadata(
                type = FileMetadata.FileType.File,
                hidden = path.isHidden(),
                content = FileMetadata.FileContent.Text,
            )

            folder != null -> FileMetadata(
                type = FileMetadata.FileType.Directory,
                hidden = path.isHidden(),
                content = FileMetadata.FileContent.Inapplicable,
            )

            else -> null
        }
    }

    override suspend fun list(path: VirtualPath): List<VirtualPath> {
        val dir =
            fs.getFolder(path) ?: throw IllegalArgumentException("Directory not found: ${path}")
        // Only the paths of the folder's direct entries are returned.
        return dir.entries.map { it.path }
    }

    override suspend fun parent(path: VirtualPath): VirtualPath? {
        return path.getParent()
    }

    @Deprecated("Use relativize instead", ReplaceWith("relativize(root, path)"))
    override suspend fun relative(root: VirtualPath, path: VirtualPath): String? {
        return relativize(root, path)
    }

    override suspend fun relativize(root: VirtualPath, path: VirtualPath): String? {
        // For root "/a" and path "/a/b/c.txt", removing "/a" leaves "/b/c.txt", and removing the
        // leading slash gives "b/c.txt". Paths outside root yield null.
        return if (path.isChildOf(root)) path.toString().removePrefix(root.toString()).removePrefix("/") else null
    }

    override suspend fun exists(path: VirtualPath): Boolean {
        return fs.getFile(path) != null || fs.getFolder(path) != null
    }

    override suspend fun read(path: VirtualPath): ByteArray {
        val content = fs.getFile(path)?.content
        // A missing file and an empty file both read as a zero-length array.
        return content ?: ByteArray(0)
    }

    override suspend fun size(path: VirtualPath): Long {
        val content = fs.getFile(path)?.content
        return (content?.size ?: 0).toLong()
    }

    override suspend fun create(parent: VirtualPath, name: String, type: FileMetadata.FileType) {
        val child = parent.resolve(name)

        // Files go through createFile and directories through createFolders; any other type is
        // ignored without error.
        when (type) {
            FileMetadata.FileType.File -> fs.createFile(child)
            FileMetadata.FileType.Directory -> fs.createFolders(child)
            else -> {}
        }
    }

    override suspend fun write(path: VirtualPath, content: ByteArray) {
        fs.writeFile(path, content)
    }

    override suspend fun move(source: VirtualPath, target: VirtualPath) {
        fs.move(source, target)
    }

    override suspend fun delete(parent: VirtualPath, name: String) {
        // Like create, deletion takes a parent and a child name and resolves the target before
        // removing it.
        val child = parent.resolve(name)
        fs.delete(child)
    }
}
