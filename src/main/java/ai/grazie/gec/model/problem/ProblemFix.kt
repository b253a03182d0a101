package ai.grazie.gec.model.problem

import ai.grazie.text.TextRange

/**
 * One way to fix a problem, as the text around it: [Part.Context] text stays, [Part.Change] replaces a range,
 * [Part.Skip] stands for text left out between two contexts. Fixes with the same [batchId] are applied together.
 */
class ProblemFix(vararg val parts: Part, val batchId: String? = null) {
    sealed class Part {
        data class Context(val text: String) : Part()

        data class Change(val range: TextRange, val replacement: String) : Part()

        class Skip : Part() {
            override fun equals(other: Any?): Boolean = other is Skip

            override fun hashCode(): Int = 0

            override fun toString(): String = "Skip"
        }
    }

    val changes: List<Part.Change>
        get() = parts.filterIsInstance<Part.Change>()

    override fun toString(): String = parts.joinToString(prefix = "ProblemFix(", postfix = ")")
}
