/*
 * Groups the serializable tool-call shapes: a tool name with JSON object parameters, and a tool
 * name with text content.
 */
package ai.grazie.code.agents.local.model.message

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

public object ToolCall {
    @Serializable
    public data class Signature(val tool: String, val params: JsonObject)

    @Serializable
    public data class Result(val tool: String, val content: String)
}
