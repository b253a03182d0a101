package ai.grazie.code.features.repomap

import ai.grazie.code.files.model.FileSystemProvider

/**
 * A function that converts a path into its absolute path string representation
 * using a file system provider.
 *
 * @param Path The type representing the path.
 * @property select An object capable of converting paths to absolute path strings.
 */
private class AbsolutePathFunction<Path : Any>(private val select: FileSystemProvider.Select<Path>) : (Path)
-> String {
  override fun invoke(path: Path): String {
    // Every call converts the path through select, with no caching.
    return select.toAbsolutePathString(path)
  }
}
