/*
 * Exposes a FindMicroAgent as a callable tool named find_in_codebase. The descriptor tells the
 * caller which parameters exist, argsSerializer decodes the caller's arguments into Args, and
 * doExecute passes them to the agent. Before the call, the optional path string is turned into the
 * file system's Path type through the serialization helper. The agent's string result is returned
 * unchanged as the tool output.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.micro.base.MicroAgentToolBase
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Tool for executing search queries within a codebase.
 *
 * @property agent The [FindMicroAgent] instance handling the search logic.
 * @property serialization Converts absolute string paths into [Path] objects.
 * @property descriptor Describes tool parameters including query, context, and path.
 * @property argsSerializer KSerializer for the tool arguments.
 */
public class FindMicroAgentTool<Path : Any>(
    public val agent: FindMicroAgent<Path>,
    public val serialization: FileSystemProvider.Serialization<Path>,
) : MicroAgentToolBase<FindMicroAgentTool.Args>() {
    /**
     * Only query is declared required, while context and path are optional. The parameter names
     * here are the same as the Args property names, which the generated serializer uses as keys
     * when decoding arguments.
     */
    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "find_in_codebase",
        description = text {
            +"Searches for specific files, code elements, and paths within a codebase. "
            +"The tool requires a well-defined query that specifies the element to search for and accepts an optional context to refine the results further. "
            +"This function is intended for pinpointing exact code elements and is not designed for broad or ambiguous search requests. "
            +"Ensure that your query is detailed and that the path parameter accurately reflects the starting point of your search to achieve optimal results."
            +"Examples of effective queries: 'find implementations of UserRepository interface', 'locate files containing OAuth authentication logic', 'find class that handles payment processing'."
            +"The tool will return file paths, relevant code snippets, and structural information about the found elements."
        },
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "query",
                description = markdown {
                    +"A detailed search query describing the code element or file to locate."
                    +"Ensure the query includes specific keywords or patterns to effectively narrow the search."
                    +"Examples of good queries:"
                    // The examples are rendered as a bulleted markdown list, so each item appears
                    // as a separate example query in the parameter description.
                    bulleted {
                        item("Find all implementations of the UserRepository interface")
                        item("Locate files containing OAuth authentication logic")
                        item("Find class that handles payment processing")
                    }
                    +"Queries should specify WHAT to look for (class, method, pattern) rather than just general topics."
                },

                type = ToolParameterType.String,
            ),
        ),
        optionalParameters = listOf(
            ToolParameterDescriptor(
                name = "context",
                description = text {
                    +"Optional additional context that can aid in refining and filtering the search results."
                    +"Provide any extra details that may help the agent understand the nuances of the search query."
                },
                type = ToolParameterType.String,
            ),
            ToolParameterDescriptor(
                name = "path",
                description = text {
                    +"An absolute path indicating the root directory for the codebase search."
                    +"This parameter is critical to focus the search and must be provided in a valid format."
                },
                type = ToolParameterType.String,
            ),
        ),
    )

    /**
     * context and path default to null, so input that omits them still decodes. query has no
     * default, so input without it fails decoding with a kotlinx.serialization missing-field
     * error.
     */
    @Serializable
    public data class Args(val query: String, val context: String? = null, val path: String? = null) : Tool.Args

    public override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * A null path stays null and reaches the agent as no root. Otherwise the string, for example
     * "/repo/src", goes through fromAbsoluteString to become a Path. query and context are passed
     * through as given.
     */
    override suspend fun doExecute(args: Args): String =
        agent.execute(
            query = args.query,
            context = args.context,
            path = args.path?.let { serialization.fromAbsoluteString(it) },
        )
}
