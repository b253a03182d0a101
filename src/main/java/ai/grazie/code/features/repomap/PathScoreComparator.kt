package ai.grazie.code.features.repomap

import ai.grazie.code.files.model.FileSystemProvider
import java.util.Comparator

/**
 * Compares paths by their absolute path strings if the initial comparison results in equality.
 *
 * This comparator first applies the provided `compare` function.
 * If it considers the paths equal, their absolute path strings are compared as a tiebreaker.
 *
 * @param Path The type representing paths.
 * @property compare The base comparison function for paths.
 * @property select An object capable of converting paths to absolute path strings.
 */
class PathScoreComparator<Path : Any>(
  val compare: Comparator<Path>,
  val select: FileSystemProvider.Select<Path>,
) : Comparator<Path> {
  override fun compare(a: Path, b: Path): Int {
    // The base comparator has priority; absolute path strings only order paths it considers equal.
    val previousCompare = compare.compare(a, b)
    if (previousCompare != 0)
      return previousCompare

    // Both paths are converted through select on every tied comparison, so the cost grows with the
    // number of ties.
    val pathA = select.toAbsolutePathString(a)
    val pathB = select.toAbsolutePathString(b)
    return pathA.compareTo(pathB)
  }
}
