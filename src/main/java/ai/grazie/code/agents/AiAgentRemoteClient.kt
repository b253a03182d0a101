/*
 * Gives remote agents a base that forwards each request, together with the stored gateway client,
 * to the shared request logic.
 */
package ai.grazie.code.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.llm.tools.LLMAgentTool

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

abstract class AiAgentRemoteClient<T, S: CoroutineScope>(
    id: AgentId,
    state: MutableStateFlow<AiAgentState<T>>,
    tools: List<LLMAgentTool<T>>,
    private val client: SuspendableAPIGatewayClient,
) : AiAgentClientBase<T, S>(
    id,
    state,
    tools,
) {
    /**
     * Starts the agent with a new in-progress "Initial" state that wraps initialData.
     */
    constructor(id: AgentId, initialData: T, tools: List<LLMAgentTool<T>>, client: SuspendableAPIGatewayClient)
        : this(id, MutableStateFlow(AiAgentState.InProgress(initialData, "Initial")), tools, client)

    override suspend fun request(message: AgentMessage): AgentMessage? {
        return request(message, client)
    }
}
