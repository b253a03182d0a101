/*
 * Registers and implements a tool that lists file and directory paths matching a glob pattern.
 * `glob` adds a `GlobSearchTool` to a `ToolStage` builder. Each call runs `searchByGlob` on the
 * provider, turns every hit into an absolute path string, and joins the strings with newlines. If
 * nothing matches and optimized mode is on, patterns from `StructureSearchOptimizer` are tried in
 * turn, and the first non-empty result is returned with a note. Exceptions become a failure
 * message instead of propagating.
 */
package ai.grazie.code.files.tool.structure

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.jetbrains.code.prompt.text.text
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

public object StructureSearchTools {
    /**
     * Builds the tool with its default constructor flag, so tools registered here always have the
     * alternative-pattern fallback enabled.
     */
    public fun <Path : Any> ToolStage.Builder.glob(
        fileSearch: FileSearchProvider<Path>,
        serialization: FileSystemProvider.Serialization<Path>
    ) {
        tool(GlobSearchTool(fileSearch, serialization))
    }

    public class GlobSearchTool<Path : Any>(
        private val search: FileSearchProvider<Path>,
        private val serialization: FileSystemProvider.Serialization<Path>,
        private val isLLMOptimizedMode: Boolean = true
    ) : Tool<GlobSearchTool.Args, Tool.StringResult>() {
        public companion object {
            /**
             * Shared by every instance through the companion object, and each instance exposes it
             * as its own descriptor. The parameter names match the `Args` property names, which
             * the generated serializer uses as keys.
             */
            public val descriptor: ToolDescriptor = ToolDescriptor(
                name = "file_system_structure_search",
                description = text {
                    +"Searches through file and folder paths using a glob expression. "
                    +"The tool traverses the file system, matching paths against the provided glob pattern, and it returns absolute path strings for all matches found. "
                    +"By default, the search is case insensitive unless overridden by the parameter."

                    +"This tool is designed solely for searching and does not modify any files or directories. "
                    +"In cases where no paths match the criteria or an error occurs, a helpful message is returned instead."
                },
                requiredParameters = listOf(
                    ToolParameterDescriptor(
                        name = "glob",
                        description = text {
                            +"Specifies the glob expression for matching file and directory paths. "
                            +"This expression is applied to absolute paths, so use '**' at the start if you need to match from the root. "
                            +"For example, to search for files containing 'Class' anywhere in the path, use '**Class**'."
                        },
                        ToolParameterType.String
                    ),
                    ToolParameterDescriptor(
                        name = "limit",
                        description = text {
                            +"Defines the maximum number of matching results to return. "
                            +"It must be provided as a positive integer."
                        },
                        ToolParameterType.Integer
                    )
                ),
                optionalParameters = listOf(
                    ToolParameterDescriptor(
                        "case_sensitive",
                        description = text {
                            +"A flag that determines if the search should be case sensitive. "
                            +"Set to 'true' for case sensitive matching, or 'false' for case insensitive matching. "
                            +"Default value is 'false'."
                        },
                        ToolParameterType.Boolean
                    )
                )
            )
        }

        override val argsSerializer: KSerializer<Args> = Args.serializer()

        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

        override val descriptor: ToolDescriptor = GlobSearchTool.descriptor

        /**
         * `case_sensitive` falls back to false when absent, matching the optional parameter's
         * stated default. `limit` goes to the provider unchecked, so nothing here enforces the
         * "positive integer" rule.
         */
        @Serializable
        public data class Args(
            val glob: String,
            val limit: Int,
            val case_sensitive: Boolean = false,
        ) : Tool.Args

        /**
         * The whole body sits inside one `try`, so a throw from any search attempt or from the
         * optimizer ends in the failure message at the bottom.
         */
        override suspend fun execute(args: Args): StringResult = try {

            // Tries the caller's pattern first, and any non-blank output is returned as is,
            // without a note.
            var results: String = search(args.glob, args.limit, args.case_sensitive)
                if (results.isNotBlank()) {
                    return@execute StringResult(results)
                }

            // If no results found and LLM optimization is enabled, try with alternative patterns
            if (results.isBlank() && isLLMOptimizedMode) {
                // Each alternative is searched with the same limit and case flag, so the limit
                // applies per attempt rather than across attempts.
                val alternativePatterns = StructureSearchOptimizer.generateAlternativePatterns(args.glob)
                for (pattern in alternativePatterns) {
                    results = search(pattern, args.limit, args.case_sensitive)
                    if (results.isNotEmpty()) {
                        // Only the first pattern that yields output is reported. For example, if
                        // `'Foo'` finds nothing but an alternative `'**Foo**'` does, the result is
                        // those paths, a line break, then a note naming both patterns.
                        return@execute StringResult(text {
                            +results
                            br()
                            +"Note: Search was optimized by changing the pattern from '${args.glob}' to '$pattern'"
                        })
                    }
                }
            }

            // Reached when every attempt returned an empty string, or when optimized mode is off
            // and the first search was blank.
            StringResult("No matches found for the given glob pattern or its variations")
        } catch (e: Exception) {
            StringResult("Failed to perform file search: ${e.message}")
        }

        // Helper function to perform the actual search
        private suspend fun search(pattern: String, limit: Int, caseSensitive: Boolean): String = search
                .searchByGlob(
                    pattern, FileSearchProvider.Type.FilesAndDirectories, limit, caseSensitive
                )
                .map { serialization.toAbsolutePathString(it) }
                .fold(StringBuilder()) { acc, result ->
                    if (acc.isNotEmpty()) acc.append("\n")
                    acc.append(result)
                }.toString()
    }
}
