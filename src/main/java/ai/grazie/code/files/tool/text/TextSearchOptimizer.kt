package ai.grazie.code.files.tool.text

/**
 * Helper class to generate alternative text search patterns.
 */
object TextSearchOptimizer {

    /**
     * Generate alternative search patterns for the original one.
     *
     * @param originalPattern The original regex pattern
     * @return A list of alternative patterns to try
     */
    fun generateAlternativePatterns(originalPattern: String): List<String> {
        val alternatives = mutableListOf<String>()

        // Try allowing anything between words in the original pattern
        //  if the pattern for example was "user name", we can find "user first name"
        //  or "user_name" as an alternative
        if (originalPattern.contains(" ")) {
            // Every space becomes ".*", including runs of spaces.
            alternatives.add(originalPattern.replace(" ", ".*"))
        }

        // Try removing one word from the pattern (if it contains multiple words)
        //  if the pattern for example was "calculate sum of array", we can find
        //  "sum of array" or "calculate sum of" as alternatives
        val words = originalPattern.split("\\s+".toRegex())
        // Whitespace splitting means leading or trailing whitespace yields an empty word, which
        // still counts toward the size.
        if (words.size > 1) {
            // N words give N alternatives, each missing one word: "a b c" yields "b c", "a c", "a
            // b".
            for (i in words.indices) {
                val modifiedWords = words.toMutableList()
                modifiedWords.removeAt(i)
                // Rejoining with single spaces collapses tabs and repeated whitespace.
                alternatives.add(modifiedWords.joinToString(" "))
            }
        }

        // Try word boundary matching if not already present
        if (!originalPattern.startsWith("\\b") && !originalPattern.endsWith("\\b")) {
            alternatives.add("\\b${originalPattern}\\b")
        }

        // Try variations if the pattern is in camelCase or snake_case
        // E.g., for "getData", try also "get Data"
        if (!originalPattern.contains("_") && !originalPattern.matches(".*[a-z][A-Z].*".toRegex())) {
            // The pattern doesn't seem to be in camelCase or snake_case, so return early
            return alternatives
        }

        // Past the early return, at least one of camelCase or underscore holds, and both may add
        // entries.
        if (originalPattern.matches(".*[a-z][A-Z].*".toRegex())) {
            // Pattern is camelCase - try with spaces
            alternatives.add(originalPattern.replace("([a-z])([A-Z])".toRegex(), "$1 $2"))
        }

        if (originalPattern.contains("_")) {
            // Pattern is snake_case - try with spaces
            alternatives.add(originalPattern.replace("_", " "))
        }

        // Duplicates are not removed, and the original pattern is never included.
        return alternatives
    }
}
