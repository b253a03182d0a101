/*
 * Wraps another environment, forwarding tool execution and problem reports to it but keeping
 * termination local so a caller can await the sub-agent's result.
 */
package ai.grazie.code.agents.local.agent

import ai.grazie.code.agents.local.environment.AgentEnvironment
import ai.grazie.code.agents.local.model.message.ToolCall

import kotlinx.coroutines.CompletableDeferred

public class SubAgentEnvironment(
    private val baseEnvironment: AgentEnvironment
) : AgentEnvironment {

    /**
     * Completes once; a later sendTermination leaves the first result in place.
     */
    private val resultDeferred = CompletableDeferred<String?>()

    override suspend fun executeTool(functionCall: ToolCall.Signature): ToolCall.Result =
        baseEnvironment.executeTool(functionCall)

    override suspend fun reportProblem(exception: Throwable) {
        baseEnvironment.reportProblem(exception)
    }

    override suspend fun sendTermination(result: String?) {
        resultDeferred.complete(result)
    }

    /**
     * Suspends until sendTermination runs; null is a valid completed result.
     */
    public suspend fun awaitResult(): String? = resultDeferred.await()
}
