/*
 * Exposes WebSearchFeature to agents as a tool. The framework decodes the call's arguments into
 * Args with argsSerializer, and doExecute passes the query on and returns the search text as the
 * tool's result.
 */
package ai.grazie.code.features.websearch

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.micro.base.MicroAgentToolBase
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Tool `web_search`: one search of the web. */
class WebSearchTool(private val feature: WebSearchFeature) : MicroAgentToolBase<WebSearchTool.Args>() {
    @Serializable
    data class Args(val query: String) : Tool.Args

    /**
     * Decodes the call arguments; the field name query lines up with the one required parameter in
     * descriptor.
     */
    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "web_search",
        description = "Searches the web and returns the relevant results with their URLs.",
        requiredParameters = listOf(
            ToolParameterDescriptor("query", "The search terms.", ToolParameterType.String)
        ),
    )

    override suspend fun doExecute(args: Args): String = feature.search(args.query)
}
