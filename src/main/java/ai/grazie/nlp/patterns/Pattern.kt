package ai.grazie.nlp.patterns

import ai.grazie.text.TextRange

/** Finds the ranges of a text that are of some kind (a URL, an abbreviation, a piece of code…). */
abstract class Pattern {
    /** The ranges of [text] that match, by their start. */
    abstract fun find(text: CharSequence): List<TextRange>

    /** Whether the whole of [text] is one match. */
    fun matches(text: CharSequence): Boolean = find(text).any { it.start == 0 && it.endExclusive == text.length }

    /** The matches of this pattern that lie within no match of [excluded]. */
    fun exclude(excluded: Pattern): Pattern {
        val base = this
        return object : Pattern() {
            override fun find(text: CharSequence): List<TextRange> {
                val exclusions = excluded.find(text)
                return base.find(text).filter { r -> exclusions.none { it.start <= r.start && r.endExclusive <= it.endExclusive } }
            }
        }
    }

    /** The matches of this pattern preceded by a match of [regex], which reads the text before them backwards. */
    fun afterReversed(regex: Regex): Pattern {
        val base = this
        return object : Pattern() {
            override fun find(text: CharSequence): List<TextRange> =
                base.find(text).filter { regex.matchesAt(reversedBefore(text, it.start), 0) }
        }
    }

    /** The matches of this pattern, each widened back over the match of [regex] that reads the text before it backwards. */
    fun expandBack(regex: Regex): Pattern {
        val base = this
        return object : Pattern() {
            override fun find(text: CharSequence): List<TextRange> = base.find(text).map {
                val before = regex.matchAt(reversedBefore(text, it.start), 0)
                if (before == null) it else TextRange(it.start - before.value.length, it.endExclusive)
            }
        }
    }

    companion object {
        /** Whether [index] does not fall inside a word: at either end of [text], or with no letter or digit on one side. */
        @JvmStatic
        fun isWordBoundaryBefore(text: String, index: Int): Boolean =
            index <= 0 || index >= text.length || !text[index - 1].isLetterOrDigit() || !text[index].isLetterOrDigit()

        private fun reversedBefore(text: CharSequence, end: Int): String = StringBuilder(text.subSequence(0, end)).reverse().toString()
    }
}
