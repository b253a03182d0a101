/*
 * Implements every select, read and write operation of the file-system model on the local disk
 * with java.nio. Blocking disk work runs on Dispatchers.IO inside withContext, while string
 * conversions run in place. Paths are made absolute and normalized, and write, move and create
 * first make missing parent folders, so a caller can write to a fresh location in one call.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * The local file system through java.nio. Paths are kept absolute and normalized, so equal files
 * have equal paths and a relative string can not lead above its base unnoticed.
 */
object JVMFileSystemProvider : FileSystemProvider.ReadWrite<Path> {
    @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
    override fun toPathString(path: Path): String = toAbsolutePathString(path)

    /**
     * normalize removes "." and ".." parts, so "/a/b/../c" becomes "/a/c".
     */
    override fun toAbsolutePathString(path: Path): String = path.toAbsolutePath().normalize().toString()

    override suspend fun name(path: Path): String? = path.fileName?.toString()

    /**
     * With no dot the default "" is returned, so "Makefile" gives "" and "a.tar.gz" gives "gz";
     * only a path without a file name, such as a root, gives null.
     */
    override suspend fun extension(path: Path): String? = path.fileName?.toString()?.substringAfterLast('.', "")

    override fun fromAbsoluteString(path: String): Path = Path.of(path).toAbsolutePath().normalize()

    /**
     * Unlike fromAbsoluteString, the result is not made absolute; an absolute path string replaces
     * base entirely.
     */
    override fun fromRelativeString(base: Path, path: String): Path = base.resolve(path).normalize()

    override suspend fun metadata(path: Path): FileMetadata? = withContext(Dispatchers.IO) {
        when {
            !path.exists() -> null
            path.isDirectory() -> FileMetadata(FileMetadata.FileType.Directory, path.name.startsWith("."), FileMetadata.FileContent.Inapplicable)
            else -> FileMetadata(FileMetadata.FileType.File, path.name.startsWith("."), if (isBinary(path)) FileMetadata.FileContent.Binary else FileMetadata.FileContent.Text)
        }
    }

    /**
     * A file whose first 8 KB hold a zero byte is taken as binary.
     */
    private fun isBinary(path: Path): Boolean =
        Files.newInputStream(path).use { input -> input.readNBytes(8192).any { it == 0.toByte() } }

    /**
     * Sorted by name, so listings and walks come out in a stable order.
     */
    override suspend fun list(path: Path): List<Path> = withContext(Dispatchers.IO) {
        // Files.list holds a directory handle, so use closes the stream; sorted follows Path's
        // natural ordering.
        Files.list(path).use { entries -> entries.sorted().toList() }
    }

    override suspend fun parent(path: Path): Path? = path.parent

    /**
     * startsWith compares whole name elements, so "/a/bc" is not under "/a/b"; the parts are
     * joined with "/" whatever the platform separator is.
     */
    override suspend fun relativize(root: Path, path: Path): String? =
        if (path.startsWith(root)) root.relativize(path).joinToString("/") else null

    override suspend fun exists(path: Path): Boolean = withContext(Dispatchers.IO) { path.exists() }

    override suspend fun read(path: Path): ByteArray = withContext(Dispatchers.IO) { Files.readAllBytes(path) }

    override suspend fun size(path: Path): Long = withContext(Dispatchers.IO) { Files.size(path) }

    override suspend fun create(parent: Path, name: String, type: FileMetadata.FileType): Unit = withContext(Dispatchers.IO) {
        val child = parent.resolve(name)
        when (type) {
            FileMetadata.FileType.File -> {
                // Parents are created only for files; Files.createFile fails when the child
                // already exists, while createDirectories accepts an existing folder.
                parent.createDirectories()
                Files.createFile(child)
            }
            FileMetadata.FileType.Directory -> child.createDirectories()
        }
    }

    /**
     * Missing parent folders are created first.
     */
    override suspend fun write(path: Path, content: ByteArray): Unit = withContext(Dispatchers.IO) {
        path.parent?.createDirectories()
        Files.write(path, content)
    }

    override suspend fun move(source: Path, target: Path): Unit = withContext(Dispatchers.IO) {
        target.parent?.createDirectories()
        // REPLACE_EXISTING overwrites an existing target instead of failing.
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * A folder is deleted with everything in it.
     */
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    override suspend fun delete(parent: Path, name: String): Unit = withContext(Dispatchers.IO) {
        val child = parent.resolve(name)
        // The explicit check makes deleting a missing entry fail rather than quietly succeed.
        if (!child.exists()) throw java.nio.file.NoSuchFileException(child.toString())
        child.deleteRecursively()
    }
}
