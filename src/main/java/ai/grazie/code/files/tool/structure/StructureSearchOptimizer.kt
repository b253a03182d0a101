package ai.grazie.code.files.tool.structure

/**
 * Helper class to generate alternative structure search patterns.
 */
object StructureSearchOptimizer {
    // Regex pattern to match isolated asterisks (not adjacent to another asterisk)
    private val SINGLE_STAR = "(?<!\\*)\\*(?!\\*)".toRegex()

    /**
     * Generate alternative search patterns for the original one.
     *
     * @param original The original glob pattern
     * @return A list of alternative patterns to try
     */
    fun generateAlternativePatterns(original: String): List<String> {
        var pattern = original
        val alternatives = mutableListOf<String>()

        // If pattern does not start with **, prepend it
        if (!pattern.startsWith("**")) {
            pattern = "**/$pattern"
            alternatives.add(pattern)
        }

        // If pattern does not end with **, append it
        if (!pattern.endsWith("**")) {
            pattern = "$pattern/**"
            alternatives.add(pattern)
        }

        // If pattern contains a standalone *, replace with **
        if (SINGLE_STAR.containsMatchIn(pattern)) {
            pattern = SINGLE_STAR.replace(pattern, "**")
            alternatives.add(pattern)
        }

        // The original is never included, and the list is empty when nothing applies.
        return alternatives
    }
}
