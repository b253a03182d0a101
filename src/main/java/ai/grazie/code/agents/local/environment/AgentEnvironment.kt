package ai.grazie.code.agents.local.environment

import ai.grazie.code.agents.local.model.message.ToolCall

/**
 * Where an agent acts: it runs the agent's tool calls, hears its problems and takes its final
 * result.
 */
interface AgentEnvironment {
    suspend fun executeTool(functionCall: ToolCall.Signature): ToolCall.Result

    suspend fun reportProblem(exception: Throwable)

    suspend fun sendTermination(result: String?)
}
