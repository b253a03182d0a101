/*
 * Pins the exact ordered lists of fallback patterns the structure and text search optimizers
 * produce, which the search tools try in turn.
 */
package ai.grazie.code.files.tool

import ai.grazie.code.files.tool.structure.StructureSearchOptimizer
import ai.grazie.code.files.tool.text.TextSearchOptimizer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SearchOptimizersTest {
    @Test
    fun structurePatternsWidenStepByStep() {
        assertEquals(listOf("**/src/*.kt", "**/src/*.kt/**", "**/src/**.kt/**"),
            StructureSearchOptimizer.generateAlternativePatterns("src/*.kt"))
        // A bare ** has nothing to widen, so there are no alternatives.
        assertEquals(emptyList<String>(), StructureSearchOptimizer.generateAlternativePatterns("**"))
    }

    @Test
    fun textPatternsLoosenWordsAndCasing() {
        assertEquals(listOf("user.*name", "name", "user", "\\buser name\\b"),
            TextSearchOptimizer.generateAlternativePatterns("user name"))
        // A single camelCase word gets word boundaries first, then a split at the case change.
        assertEquals(listOf("\\bgetData\\b", "get Data"), TextSearchOptimizer.generateAlternativePatterns("getData"))
    }
}
