package ai.grazie.code.files.vfs.mapped

/**
 * Thrown for a path that lies outside the root of a mapped file system.
 */
class OutOfMappedFileSystemException(message: String) : IllegalArgumentException("Path is outside of the mapped file system: $message")
