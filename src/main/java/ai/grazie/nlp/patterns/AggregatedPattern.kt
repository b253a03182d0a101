package ai.grazie.nlp.patterns

import ai.grazie.text.TextRange

/** The matches of all [patterns] together, by their start. */
class AggregatedPattern(private vararg val patterns: Pattern) : Pattern() {
    override fun find(text: CharSequence): List<TextRange> =
        patterns.flatMap { it.find(text) }.sortedWith(compareBy({ it.start }, { it.endExclusive }))

    /** Only the matches that neither begin nor end inside a word. */
    fun withWordBoundariesAround(): Pattern {
        val base = this
        return object : Pattern() {
            override fun find(text: CharSequence): List<TextRange> {
                val string = text.toString()
                return base.find(text).filter { isWordBoundaryBefore(string, it.start) && isWordBoundaryBefore(string, it.endExclusive) }
            }
        }
    }
}
