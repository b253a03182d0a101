package ai.grazie.code.agents

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A message between a client and a remote agent: text, the calls of the client's tools the agent
 * asks for, or the results of those calls.
 */
@Serializable
data class AgentMessage(
    val content: String,
    val calls: List<Call> = emptyList(),
    val results: List<Result> = emptyList(),
) {
    @Serializable
    data class Call(val tool: String, val args: JsonObject)

    @Serializable
    data class Result(val tool: String, val content: String)
}
