/*
 * Builds path filters for traversals from small parts: a filter that shows everything, and and not
 * combinators, and filters that test a path's absolute string or last name against a glob, or
 * whether it is a folder. Filters receive the select provider with each call instead of holding
 * one, so one filter works across providers. Glob turns its pattern once into a regular expression
 * by scanning it character by character, and a value must match it as a whole.
 */
package ai.grazie.code.files.model.filter

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.isDirectory

/**
 * Decides which paths a traversal shows. A filter that looks at no particular path type is a
 * TraversalFilter<Any?> and so serves every path type.
 */
interface TraversalFilter<in Path> {
    suspend fun show(path: Path, select: FileSystemProvider.Select<@UnsafeVariance Path>): Boolean

    companion object {
        /**
         * Shows every path.
         */
        fun <Path> Any(): TraversalFilter<Path> = object : TraversalFilter<Path> {
            override suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean = true
        }
    }
}

fun <Path> and(first: TraversalFilter<Path>, second: TraversalFilter<Path>): TraversalFilter<Path> =
    object : TraversalFilter<Path> {
        // Short-circuits: second is not asked when first hides the path.
        override suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean =
            first.show(path, select) && second.show(path, select)
    }

fun <Path> not(filter: TraversalFilter<Path>): TraversalFilter<Path> =
    object : TraversalFilter<Path> {
        override suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean =
            !filter.show(path, select)
    }

/**
 * Matches the whole absolute path string against the glob.
 */
fun absolute(glob: Glob): TraversalFilter<Any?> =
    object : TraversalFilter<Any?> {
        override suspend fun show(path: Any?, select: FileSystemProvider.Select<Any?>): Boolean =
            glob.matches(select.toAbsolutePathString(path))
    }

/**
 * Matches the last name of the path against the glob.
 */
fun name(glob: Glob): TraversalFilter<Any?> =
    object : TraversalFilter<Any?> {
        // A path with no name, such as a root, is hidden.
        override suspend fun show(path: Any?, select: FileSystemProvider.Select<Any?>): Boolean =
            select.name(path)?.let { glob.matches(it) } ?: false
    }

fun isFolder(): TraversalFilter<Any?> =
    object : TraversalFilter<Any?> {
        override suspend fun show(path: Any?, select: FileSystemProvider.Select<Any?>): Boolean =
            select.isDirectory(path)
    }

fun glob(pattern: String, caseSensitive: Boolean = true): Glob = Glob(pattern, caseSensitive)

/**
 * A glob over '/'-separated paths: `**` matches across folders, `*` and `?` within one name,
 * `[...]` one of the listed characters and `{a,b}` either alternative.
 */
class Glob(val pattern: String, caseSensitive: Boolean = true) {
    // Compiled once per Glob; the empty option set keeps matching case-sensitive.
    private val regex: Regex = Regex(toRegex(pattern), if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE))

    fun matches(value: String): Boolean = regex.matches(value)

    private companion object {
        fun toRegex(glob: String): String {
            val result = StringBuilder()
            var braces = 0
            var i = 0
            while (i < glob.length) {
                val char = glob[i]
                when {
                    char == '*' && glob.startsWith("**/", i) -> {
                        // "**/" also matches no folder at all, so "**/a" matches "a" and "x/y/a"
                        result.append("(?:.*/)?")
                        i += 2
                    }
                    char == '*' && glob.startsWith("**", i) -> {
                        result.append(".*")
                        // Skips the second '*'; the resulting ".*" also crosses '/'.
                        i++
                    }
                    char == '*' -> result.append("[^/]*")
                    char == '?' -> result.append("[^/]")
                    char == '[' -> {
                        val end = glob.indexOf(']', i + 1)
                        // An unclosed '[' becomes a literal bracket. A leading '!' negates the
                        // set, so "[!ab]" becomes "[^ab]"; characters inside are copied unescaped
                        // except backslashes, which are doubled.
                        if (end < 0) result.append("\\[") else {
                            val chars = glob.substring(i + 1, end).replace("\\", "\\\\")
                            result.append('[').append(if (chars.startsWith("!")) "^" + chars.drop(1) else chars).append(']')
                            // Jumps to the ']' so the loop's i++ resumes after the set.
                            i = end
                        }
                    }
                    char == '{' -> {
                        braces++
                        result.append("(?:")
                    }
                    // braces counts open groups, so a '}' or ',' outside braces falls through and
                    // is escaped as a literal character.
                    char == '}' && braces > 0 -> {
                        braces--
                        result.append(')')
                    }
                    char == ',' && braces > 0 -> result.append('|')
                    else -> result.append(Regex.escape(char.toString()))
                }
                i++
            }
            return result.toString()
        }
    }
}
