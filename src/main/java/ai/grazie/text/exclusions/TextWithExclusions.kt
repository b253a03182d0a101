package ai.grazie.text.exclusions

/** A text and the [exclusions] in it, by their offset. */
data class TextWithExclusions(val text: String, val exclusions: List<Exclusion>) {
    /** The text with [markup] put where a [Exclusion.Kind.Markup] exclusion is and [unknown] where any other is. */
    fun replaceExclusions(markup: Char, unknown: Char): String {
        val result = StringBuilder(text)
        for (exclusion in exclusions.asReversed()) {
            result.insert(exclusion.offset, if (exclusion.kind == Exclusion.Kind.Markup) markup else unknown)
        }
        return result.toString()
    }

    companion object {
        @JvmStatic
        fun of(text: String, exclusions: List<Exclusion>): TextWithExclusions =
            TextWithExclusions(text, exclusions.sortedBy { it.offset })
    }
}
