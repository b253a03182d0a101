/*
 * Composes separate select, read and write providers into the combined read-only and read-write
 * provider interfaces by delegation. The serialization members come from both select and read, so
 * they are overridden explicitly to take select's; the read-write class adds the four write
 * operations and passes them straight to write.
 */
package ai.grazie.code.files.model

/**
 * One read-only provider made of a select and a read provider over the same paths; serialization
 * is taken from select.
 */
open class ReadOnlyAggregated<Path>(
    private val select: FileSystemProvider.Select<Path>,
    private val read: FileSystemProvider.Read<Path>,
) : FileSystemProvider.ReadOnly<Path>, FileSystemProvider.Select<Path> by select, FileSystemProvider.Read<Path> by read {
    /**
     * The deprecated member keeps working by forwarding to select's absolute form.
     */
    @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
    override fun toPathString(path: Path): String = select.toAbsolutePathString(path)

    override fun toAbsolutePathString(path: Path): String = select.toAbsolutePathString(path)

    override suspend fun name(path: Path): String? = select.name(path)

    override suspend fun extension(path: Path): String? = select.extension(path)

    override fun fromAbsoluteString(path: String): Path = select.fromAbsoluteString(path)

    override fun fromRelativeString(base: Path, path: String): Path = select.fromRelativeString(base, path)
}

class ReadWriteAggregated<Path>(
    select: FileSystemProvider.Select<Path>,
    read: FileSystemProvider.Read<Path>,
    private val write: FileSystemProvider.Write<Path>,
) : ReadOnlyAggregated<Path>(select, read), FileSystemProvider.ReadWrite<Path> {
    /**
     * Write's own serialization members go unused; path strings still come from select.
     */
    override suspend fun create(parent: Path, name: String, type: FileMetadata.FileType) = write.create(parent, name, type)

    override suspend fun write(path: Path, content: ByteArray) = write.write(path, content)

    override suspend fun move(source: Path, target: Path) = write.move(source, target)

    override suspend fun delete(parent: Path, name: String) = write.delete(parent, name)
}
