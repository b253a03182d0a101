package ai.grazie.text.exclusions

/** A sentence to check and the places where something other than text was taken out of it. */
data class SentenceWithExclusions(val sentence: String, val exclusions: List<Exclusion> = emptyList()) {
    /**
     * The sentence with [STUB] put where an exclusion of unknown kind is, so that what stood there is read as a
     * word; null when there is no such exclusion. Markup exclusions stood for no word and get nothing.
     */
    fun stubExclusions(): String? {
        val stubbed = exclusions.filter { it.kind == Exclusion.Kind.Unknown }
        if (stubbed.isEmpty()) return null
        val result = StringBuilder(sentence)
        for (exclusion in stubbed.sortedByDescending { it.offset }) result.insert(exclusion.offset, STUB)
        return result.toString()
    }

    companion object {
        const val STUB: String = "X"
    }
}
