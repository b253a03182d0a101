package ai.grazie.code.features.repomap

import java.util.Comparator

/**
 * Compares elements based on their labels if the initial comparison results in equality.
 *
 * This comparator first applies the given `compare` comparator.
 * If it considers the elements equal, the joined labels are compared as a tiebreaker.
 *
 * @param T The type of elements that must extend from [LabeledEdge].
 * @property compare The base comparison function for [T].
 */
class EdgeLabelComparator<T : LabeledEdge<*, *>>(val compare: Comparator<T>) :
  java.util.Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // The base comparator decides first; labels only break its ties.
    val previousCompare = compare.compare(a, b)
    if (previousCompare != 0)
      return previousCompare

    // Labels are joined with the default ", " separator and compared lexicographically, so edges
    // with equal label lists still compare as equal.
    val labelsA = a.labels.joinToString()
    val labelsB = b.labels.joinToString()
    return labelsA.compareTo(labelsB)
  }
}
