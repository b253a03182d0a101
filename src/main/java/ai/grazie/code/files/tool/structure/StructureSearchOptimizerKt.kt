/*
 * Prints the structure-search alternatives generated for one sample glob pattern.
 */
@file:JvmName("StructureSearchOptimizerKt")

package ai.grazie.code.files.tool.structure

fun main() {
    val original = "**/code-prompt-markdown"
    val alternatives = StructureSearchOptimizer.generateAlternativePatterns(original)
    println(alternatives)
}
