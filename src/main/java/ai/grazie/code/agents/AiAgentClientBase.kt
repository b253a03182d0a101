package ai.grazie.code.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.llm.tools.LLMAgentTool
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A client of an agent that runs behind the gateway. The agent may ask for calls of the client's
 * [tools]; they run here and their results go back to it, until it answers without calls.
 */
abstract class AiAgentClientBase<T, S : CoroutineScope>(
    override val id: AgentId,
    override val state: MutableStateFlow<AiAgentState<T>>,
    val tools: List<LLMAgentTool<T>>,
) : AiAgentClient<T, S> {
    abstract suspend fun request(message: AgentMessage): AgentMessage?

    /** The agent's answer to [message], or null when it has none. */
    protected suspend fun request(message: AgentMessage, client: SuspendableAPIGatewayClient): AgentMessage? {
        var current = message
        while (true) {
            state.value = AiAgentState.InProgress(state.value.data, "Waiting for ${id.id}")
            val body = buildJsonObject {
                put("message", JSON.Default.parseJsonElement(JSON.Default.string(AgentMessage.serializer(), current)))
                put("tools", JsonArray(tools.map { JSON.Default.parseJsonElement(JSON.Default.string(it.llmFunction())) }))
            }
            val reply = client.agents().request(id.id, body.toString())?.let { JSON.Default.parse(AgentMessage.serializer(), it) }
            if (reply == null || reply.calls.isEmpty()) return reply
            current = AgentMessage("", results = reply.calls.map { call ->
                state.value = AiAgentState.InProgress(state.value.data, "Running ${call.tool}")
                val tool = tools.firstOrNull { it.name == call.tool }
                val result = tool?.eval(call.args)?.fold({ it.content }, { "Error: ${it.message}" }) ?: "Error: there is no tool ${call.tool}"
                AgentMessage.Result(call.tool, result)
            })
        }
    }
}
