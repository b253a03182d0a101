package ai.grazie.text

/** The characters from [start] (inclusive) to [endExclusive] of a text. */
data class TextRange(val start: Int, val endExclusive: Int) {
    init {
        require(start in 0..endExclusive) { "Invalid range $start..$endExclusive" }
    }

    /** From an inclusive Kotlin range, e.g. `0..2` gives the characters 0, 1 and 2. */
    constructor(range: IntRange) : this(range.first, range.last + 1)

    override fun toString(): String = "[$start, $endExclusive)"
}
