package ai.grazie.code.insight.model

/**
 * A place in a source file; line and column count from 0.
 */
data class SourcePosition<Path>(val path: Path, val line: Int, val column: Int)
