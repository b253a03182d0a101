package ai.grazie.tree.model

import ai.grazie.text.TextRange

/** A sentence parsed into a dependency tree: one [Node] per word, in text order. */
class SentenceWithTreeDependencies(val text: String, val tree: Array<Node>) {
    /**
     * A word of the sentence at [range], attached to its head by the relation [dependency].
     * Ids are the words' 1-based positions; the head id "0" marks the root.
     */
    data class Node(val id: String, val headId: String, val dependency: String, val range: TextRange)

    override fun toString(): String = "$text ${tree.toList()}"

    companion object {
        /** The sentence with no tree, for a sentence that could not be parsed. */
        fun empty(text: String): SentenceWithTreeDependencies = SentenceWithTreeDependencies(text, emptyArray())
    }
}
