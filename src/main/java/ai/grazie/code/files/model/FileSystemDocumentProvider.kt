package ai.grazie.code.files.model

/**
 * The text files of a file system as documents: the path is the document, its text the file's
 * content as UTF-8.
 */
class FileSystemDocumentProvider<Path>(private val fs: FileSystemProvider.ReadOnly<Path>) : DocumentProvider<Path, Path> {
    override suspend fun document(path: Path): Path? {
        val metadata = fs.metadata(path) ?: return null
        return path.takeIf { metadata.type == FileMetadata.FileType.File && metadata.content == FileMetadata.FileContent.Text }
    }

    override suspend fun text(document: Path): CharSequence = fs.read(document).decodeToString()
}
