/*
 * A JGraphT edge that collects string labels in a sorted, duplicate-free set, which callers see
 * read-only and which toString puts, comma-joined, before the default edge text.
 */
package ai.grazie.code.features.repomap

import java.util.Collections
import java.util.TreeSet
import kotlin.collections.sortedSetOf
import org.jgrapht.graph.DefaultEdge

class LabeledEdge<Path, Label>(label: String? = null) : DefaultEdge() {
  private val _labels: TreeSet<String> = sortedSetOf()
  val labels: Set<String>
    get() = Collections.unmodifiableSet(_labels)

  init {
    addLabel(label)
  }

  fun addLabel(label: String?) {
    // A null label is skipped, so an edge built with the default constructor starts with no
    // labels.
    if (label == null) return
    _labels.add(label)
  }

  override fun toString(): String {
    return if (_labels.isEmpty()) super.toString()
    else _labels.joinToString() + " " + super.toString()
  }
}
