package ai.grazie.code.files.model

/**
 * A file system seen through paths of type Path, split by what a caller may do with it.
 */
interface FileSystemProvider {
    /**
     * Turns paths into strings and back; every other part of a provider includes it.
     */
    interface Serialization<Path> {
        @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
        fun toPathString(path: Path): String

        fun toAbsolutePathString(path: Path): String

        suspend fun name(path: Path): String?

        suspend fun extension(path: Path): String?

        fun fromAbsoluteString(path: String): Path

        fun fromRelativeString(base: Path, path: String): Path
    }

    interface Select<Path> : Serialization<Path> {
        /**
         * Null when nothing exists at the path.
         */
        suspend fun metadata(path: Path): FileMetadata?

        suspend fun list(path: Path): List<Path>

        suspend fun parent(path: Path): Path?

        @Deprecated("Use relativize instead", ReplaceWith("relativize(root, path)"))
        suspend fun relative(root: Path, path: Path): String? = relativize(root, path)

        /**
         * The path relative to root, or null when it is not under root.
         */
        suspend fun relativize(root: Path, path: Path): String?

        suspend fun exists(path: Path): Boolean
    }

    interface Read<Path> : Serialization<Path> {
        suspend fun read(path: Path): ByteArray

        suspend fun size(path: Path): Long
    }

    interface Write<Path> : Serialization<Path> {
        suspend fun create(parent: Path, name: String, type: FileMetadata.FileType)

        suspend fun write(path: Path, content: ByteArray)

        suspend fun move(source: Path, target: Path)

        suspend fun delete(parent: Path, name: String)
    }

    interface ReadOnly<Path> : Select<Path>, Read<Path>

    interface ReadWrite<Path> : ReadOnly<Path>, Write<Path>
}

/**
 * The names of the path's folders from the top down to the path itself; nameless parts such as a
 * root are left out.
 */
suspend fun <Path> Path.components(select: FileSystemProvider.Select<Path>): List<String> {
    val names = ArrayDeque<String>()
    var current: Path? = this
    while (current != null) {
        select.name(current)?.takeIf { it.isNotEmpty() && it != "/" }?.let { names.addFirst(it) }
        current = select.parent(current)
    }
    return names.toList()
}

/**
 * True when path is this path itself or lies anywhere below it.
 */
suspend fun <Path> Path.contains(path: Path, select: FileSystemProvider.Select<Path>): Boolean {
    var current: Path? = path
    while (current != null) {
        if (current == this) return true
        current = select.parent(current)
    }
    return false
}

suspend fun <Path> FileSystemProvider.Select<Path>.isDirectory(path: Path): Boolean =
    metadata(path)?.type == FileMetadata.FileType.Directory
