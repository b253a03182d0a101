/*
 * Wraps a regex as a Pattern whose non-empty matches become text ranges, in the order findAll
 * yields them by start.
 */
package ai.grazie.nlp.patterns

import ai.grazie.text.TextRange

/** The non-empty matches of [regex]. */
open class RegexPattern(val regex: Regex) : Pattern() {
    constructor(pattern: String) : this(Regex(pattern))

    /**
     * A zero-length match, such as one made only of lookarounds, yields no range.
     */
    override fun find(text: CharSequence): List<TextRange> =
        regex.findAll(text).filter { !it.range.isEmpty() }.map { TextRange(it.range) }.toList()
}
