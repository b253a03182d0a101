/*
 * Exposes a web-search agent as a callable tool named "search_in_web" that takes two required
 * string arguments, query and context. The base class is given a serializer for the argument type
 * and a descriptor that names both parameters. doExecute passes both fields straight to the
 * wrapped agent and returns its string answer unchanged.
 */
package ai.grazie.code.agents.micro.query.search

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.micro.base.MicroAgentToolBase
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

class WebSearchMicroAgentTool(
    val agent: WebSearchMicroAgent
) : MicroAgentToolBase<WebSearchMicroAgentTool.Args>() {

    /**
     * The property names must match the descriptor's parameter names, "query" and "context", so
     * that incoming arguments deserialize into this class.
     */
    @Serializable
    data class Args(val query: String, val context: String) : Tool.Args

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "search_in_web",
        description = text {
            +"Runs an agent that performs web search for the up to date information"
        },
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "query",
                description = "The query to find the answer to",
                type = ToolParameterType.String
            ),
            ToolParameterDescriptor(
                name = "context",
                description = "Background that narrows the search",
                type = ToolParameterType.String
            )
        ),
    )

    override suspend fun doExecute(args: Args): String {
        return agent.execute(args.query, args.context)
    }
}
