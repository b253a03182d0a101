/*
 * Builds two agent tools that search file contents under a path given as an absolute string, which
 * is turned into a `Path` by the serialization helper. The plain tool collects every exact-text
 * match, while the regex tool stops after `limit` matches. Both render each match as
 * `path:line:start-end` and join the entries with newlines. When nothing matches, the regex tool
 * can retry with alternative patterns from `TextSearchOptimizer` and keeps the first set of
 * results that is not empty. Coroutine cancellation is rethrown, and any other exception becomes a
 * result string instead of escaping.
 */
package ai.grazie.code.files.tool.text

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.jetbrains.code.prompt.text.text
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.serialization.Serializable
import kotlinx.coroutines.CancellationException

object TextSearchTools {
    /**
     * Adds a plain text search tool to the stage.
     *
     * This tool searches file contents for an exact text match and reports each match
     * as `path:line:start-end`, with file paths serialized to absolute strings.
     */
    fun <Path> ToolStage.Builder.plain(
        search: TextSearchProvider.Plain<Path>,
        serialization: FileSystemProvider.Serialization<Path>,
    ) {
        // Registers a new tool instance on each call, so calling this twice adds two tools under
        // the same descriptor name.
        tool(PlainSearchTool(search, serialization))
    }

    /**
     * Adds a Regex search tool to the stage.
     * This tool searches file contents using regular expressions; in LLM-optimized mode
     * it retries with alternative patterns when the original one finds nothing.
     */
    fun <Path> ToolStage.Builder.regex(
        search: TextSearchProvider.Regex<Path>,
        serialization: FileSystemProvider.Serialization<Path>,
        isLLMOptimizedMode: Boolean = true,
    ) {
        // `isLLMOptimizedMode` is passed through unchanged, and its default of `true` matches the
        // tool class's own default.
        tool(RegexSearchTool(search, serialization, isLLMOptimizedMode))
    }

    class PlainSearchTool<Path>(
        private val plainSearch: TextSearchProvider.Plain<Path>,
        private val serialization: FileSystemProvider.Serialization<Path>,
    ) : Tool<PlainSearchTool.Args, Tool.StringResult>() {
        /**
         * Generated kotlinx.serialization serializers for the argument and result types.
         */
        override val argsSerializer = Args.serializer()
        override val resultSerializer = Tool.StringResult.serializer()

        /**
         * Only `path` and `query` are advertised as required parameters, and `recursive` does not
         * appear here.
         */
        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "file_system_plain_search",
            description = text {
                +"Performs a plain text search within files located at the specified path. "
                +"This tool is designed to search for exact text matches in file contents. "
                +"The 'path' parameter defines the root directory or file to start the search, and the 'query' parameter specifies the text to be located."
                +"It returns the file paths or content snippets where the text was found, or an informative message if there are no matches or an error occurs. "
                +"Please note that this tool does not support regex or partial matching capabilities."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = text {
                        +"Specifies the absolute path to the directory or file where the search is conducted. "
                        +"Example: '/data/documents'"
                    },
                    type = ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    name = "query",
                    description = text {
                        +"The exact plain text string that you wish to search for. "
                        +"Ensure that the text is properly cased as required. "
                        +"Example: 'Error 404'"
                    },
                    type = ToolParameterType.String,
                ),
            )
        )

        /**
         * Decoding fails unless `path` and `query` are present, while `recursive` may be omitted
         * and then defaults to `true`.
         */
        @Serializable
        data class Args(
            val path: String,
            val query: String,
            val recursive: Boolean = true,
        ) : Tool.Args

        override suspend fun execute(args: Args): StringResult = try {
            val results = plainSearch.searchIn(serialization.fromAbsoluteString(args.path), args.query, true)
                .map { match ->
                    "${serialization.toAbsolutePathString(match.path)}:${match.lineNumber}:${match.start}-${match.end}"
                }
                .fold(StringBuilder()) { acc, result ->
                    if (acc.isNotEmpty()) acc.append("\n")
                    // A separator is added only before the second and later entries, so the text
                    // has no leading or trailing newline.
                    acc.append(result)
                }
                .toString()

            // An empty string means no match was emitted, and it is replaced by a fixed message so
            // the result is never blank.
            val optimizedResult = results
                .ifEmpty { "No matches found" }

            StringResult(optimizedResult)
        } catch (e: CancellationException) {
            // This catch must stay above the `Exception` catch, because `CancellationException` is
            // itself an `Exception` and would otherwise be swallowed into a result string,
            // breaking cancellation.
            throw e
        } catch (e: Exception) {
            // Any other failure, including a path string that cannot be parsed, is reported as
            // text. If the exception has no message, the text ends in `null`.
            StringResult("Failed to perform plain text search: ${e.message}")
        }
    }

    class RegexSearchTool<Path>(
        private val regexSearch: TextSearchProvider.Regex<Path>,
        private val serialization: FileSystemProvider.Serialization<Path>,
        private val isLLMOptimizedMode: Boolean = true,
    ) : Tool<RegexSearchTool.Args, Tool.StringResult>() {
        override val argsSerializer = Args.serializer()
        override val resultSerializer = Tool.StringResult.serializer()

        companion object {
            // The descriptor is kept in the companion object so it can be read without a tool
            // instance. It lists all four parameters as required, although `Args` gives
            // `case_sensitive` a default.
            val descriptor: ToolDescriptor = ToolDescriptor(
                name = "file_system_regex_search",
                description = text {
                    +"Executes a regular expression search on file contents within the specified path."
                    +"This tool is intended for advanced text search operations where patterns need to be defined using regex syntax."
                    +"When using tool, consider utilizing the whole power of Regex -- do not provide simple plan searches, instead account for mismatches in terms of spacing, order or lack of some of the words."
                    +"The tool will solely return search results and does not modify any files."
                },
                requiredParameters = listOf(
                    ToolParameterDescriptor(
                        name = "path",
                        description = text {
                            +"Specifies the starting directory or file for the search operation. "
                            +"Example: '/data/regex_search'"
                        },
                        type = ToolParameterType.String,
                    ),
                    ToolParameterDescriptor(
                        name = "regex",
                        description = text {
                            +"Defines the regular expression pattern to be used for matching text in files. "
                            +"Ensure that the pattern is a valid regex and consider testing it independently if unsure. "
                            +"Example: '^Error\\s[0-9]{3}$'"
                        },
                        type = ToolParameterType.String,
                    ),
                    ToolParameterDescriptor(
                        name = "limit",
                        description = text {
                            +"Indicates the maximum number of matching results to return. "
                            +"Provide a positive integer value to constrain the output and avoid excessive resource consumption. "
                            +"Example: '10'"
                        },
                        type = ToolParameterType.Integer,
                    ),
                    ToolParameterDescriptor(
                        name = "case_sensitive",
                        description = text {
                            +"A flag that determines if the search should be case sensitive. "
                            +"Set to 'true' for case sensitive matching, or 'false' for case insensitive matching. "
                            +"Example: 'false'"
                        },
                        type = ToolParameterType.Boolean,
                    ),
                )
            )
        }

        /**
         * The instance descriptor points to the shared companion descriptor.
         */
        override val descriptor = Companion.descriptor

        /**
         * `limit` has no default, so decoding fails without it, and `case_sensitive` defaults to
         * `false`, which means case-insensitive matching.
         */
        @Serializable
        data class Args(
            val path: String,
            val regex: String,
            val limit: Int,
            val case_sensitive: Boolean = false,
        ) : Tool.Args

        override suspend fun execute(args: Args): StringResult {
            return try {
                // Try original pattern first
                var results = search(
                    path = args.path,
                    regex = args.regex,
                    limit = args.limit,
                    caseSensitive = args.case_sensitive
                )

                // If no results found and LLM optimization is enabled, try alternative patterns
                if (results.isEmpty() && isLLMOptimizedMode) {
                    // Alternatives are tried in the order the optimizer returns them. The loop
                    // stops at the first one that yields any match, so later patterns are never
                    // searched.
                    for (alternativePattern in TextSearchOptimizer.generateAlternativePatterns(args.regex)) {
                        // Each attempt replaces `results`, so if every alternative finds nothing,
                        // `results` stays empty and execution falls through to the final message.
                        results = try {
                            search(
                                path = args.path,
                                regex = alternativePattern,
                                limit = args.limit,
                                caseSensitive = args.case_sensitive
                            )
                        } catch (e: IllegalArgumentException) {
                            // An invalid pattern makes `Regex` throw `PatternSyntaxException`, a
                            // subclass of `IllegalArgumentException`, and that pattern is skipped
                            // so the remaining alternatives still run. A non-positive `limit` also
                            // ends up here, because `take` rejects it. An invalid original pattern
                            // is not caught here and is reported by the outer handler.
                            continue
                        }

                        if (results.isNotEmpty()) {
                            // Found results with alternative pattern
                            return StringResult(
                                content = text {
                                    +results
                                    // `br()` separates the match lines from the note naming both
                                    // patterns, so the caller can see which pattern actually
                                    // matched.
                                    br()
                                    +"Note: Search was optimized by changing the pattern from '${args.regex}' to '$alternativePattern'"
                                }
                            )
                        }
                    }
                }

                // This is reached when the original pattern matched, when the optimized mode is
                // off, or when no alternative matched.
                StringResult(
                    content = results.ifEmpty { "No matches found for the given regex pattern or its variations" }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures of the original search, such as a bad pattern, a `limit` of zero or
                // less, or an unparsable path, are reported here as text.
                StringResult("Failed to perform regex search: ${e.message}")
            }
        }

        private suspend fun search(
            path: String,
            regex: String,
            limit: Int,
            caseSensitive: Boolean,
        ): String {
            // Hidden files are always searched, and the `Regex` is compiled on each call, so the
            // alternatives loop compiles one regex per pattern it tries.
            return regexSearch.searchIn(
                path = serialization.fromAbsoluteString(path),
                regex = Regex(regex, if (!caseSensitive) setOf(RegexOption.IGNORE_CASE) else emptySet()),
                includeHidden = true
            )
                .take(limit)
                .map { match ->
                    "${serialization.toAbsolutePathString(match.path)}:${match.lineNumber}:${match.start}-${match.end}"
                }
                .fold(StringBuilder()) { acc, result ->
                    if (acc.isNotEmpty()) acc.append("\n")
                    // This uses the same newline-joining rule as the plain tool, and an empty flow
                    // yields `""`, which the callers test with `isEmpty`.
                    acc.append(result)
                }
                .toString()
        }
    }
}
