/*
 * Rewrites absolute paths found in free text, in either direction between sandbox form and
 * original form, using a PathMapping. process finds the regex matches and keeps only those that do
 * not overlap one kept earlier. It splits each into the bare path and its wrapping characters,
 * maps it, and splices the result back from last to first so earlier offsets stay valid. In the
 * toOriginal direction the path goes through toOriginalPath; otherwise the root prefix and one
 * leading slash are removed, making the path relative. Paths outside the root, and paths whose
 * mapping throws, stay as found.
 */
package ai.grazie.code.exec.tools.execute

import ai.grazie.code.files.vfs.mapped.PathMapping

object TextPathProcessor {
    /**
     * The range is the match's inclusive offsets in the input, and delimiters holds the opening
     * and closing text to put back, or null for an unwrapped path.
     */
    private data class PathMatch(
        val range: IntRange,
        val path: String,
        val delimiters: Pair<String, String>? = null
    )

    // Absolute path, optionally wrapped in quotes, brackets or parentheses
    private val PATH_PATTERN = Regex(
        """(['"\[\(]?)/[^\s'"\[\]\(\)]+(['"\]\)]?)"""
    )

    private fun findPathRanges(content: String): List<IntRange> {
        return PATH_PATTERN.findAll(content)
            .map { it.range }
            .toList()
    }

    private fun parsePath(content: String, range: IntRange): PathMatch {
        val matched = content.substring(range)

        // A quote closes with the same character, while brackets and parentheses close with their
        // partner; for example (/tmp/a) gives the path /tmp/a with delimiters ( and ).
        return if (matched.startsWith("'") || matched.startsWith("\"")) {
            enclosedPath(range, matched, matched.first().toString())
        } else if (matched.startsWith("[")) {
            enclosedPath(range, matched, "]")
        } else if (matched.startsWith("(")) {
            enclosedPath(range, matched, ")")
        } else {
            PathMatch(range, matched, null)
        }
    }

    /** A path after its opening character, and before [close] where the match ends with it. */
    private fun enclosedPath(range: IntRange, matched: String, close: String): PathMatch {
        val closed = matched.endsWith(close)
        // When the match does not end with the expected closer, only the opener is stripped, any
        // trailing character stays in the path, and the end delimiter is empty.
        val path = matched.substring(1, if (closed) matched.length - 1 else matched.length)
        return PathMatch(range, path, matched.take(1) to if (closed) close else "")
    }

    private suspend fun <SandboxPath : Any> mapPath(
        pathMatch: PathMatch,
        pathMapping: PathMapping<*, SandboxPath>,
        toOriginal: Boolean
    ): String {
        val path = pathMatch.path
        val rootStr = pathMapping.root.toString()

        val mappedPath = try {
            if (toOriginal) {
                if (path.startsWith(rootStr)) {
                    pathMapping.toOriginalPath(path).toString()
                } else {
                    path
                }
            } else {
                if (path.startsWith(rootStr)) {
                    // For example, root /sandbox and path /sandbox/src/A.kt give src/A.kt.
                    path.removePrefix(rootStr).removePrefix("/")
                } else {
                    path
                }
            }
        } catch (_: Throwable) {
            path
        }

        // The wrappers are restored around the mapped path so the surrounding punctuation
        // survives.
        return pathMatch.delimiters?.let { (start, end) ->
            "$start$mappedPath$end"
        } ?: mappedPath
    }

    suspend fun <SandboxPath : Any> process(
        content: String,
        pathMapping: PathMapping<*, SandboxPath>?,
        toOriginal: Boolean
    ): String {
        if (pathMapping == null) return content

        val pathRanges = findPathRanges(content)
        if (pathRanges.isEmpty()) return content

        val processedRanges = mutableListOf<IntRange>()
        // Ranges are checked in match order, so among overlapping matches the first one wins.
        val pathMatches = pathRanges
            .filter { range ->
                val overlaps = processedRanges.any { existing -> overlaps(existing, range) }
                if (!overlaps) {
                    processedRanges.add(range)
                }
                !overlaps
            }
            .map { range -> parsePath(content, range) }

        // Replace from the end so earlier ranges stay valid
        val sb = StringBuilder(content)
        for (pathMatch in pathMatches.asReversed()) {
            val mapped = mapPath(pathMatch, pathMapping, toOriginal)
            val start = pathMatch.range.first
            // The range is inclusive, so one is added to get the exclusive end that replace
            // expects.
            val end = pathMatch.range.last + 1
            sb.replace(start, end, mapped)
        }

        return sb.toString()
    }

    private fun overlaps(range: IntRange, other: IntRange): Boolean {
        // Both ranges are inclusive, so ranges that share one end index, such as 0..3 and 3..5,
        // count as overlapping.
        return range.first <= other.last && other.first <= range.last
    }

    private fun StringBuilder.replace(start: Int, endExclusive: Int, value: String) {
        val text = toString()
        clear()
        append(text.substring(0, start))
        append(value)
        append(text.substring(endExclusive))
    }
}
