package ai.grazie.code.agents.core.event

/**
 * Hears what an agent does: its start, each tool call with its arguments and result, its answer
 * and its failure. Every event is ignored unless overridden.
 */
open class EventHandler {
    open suspend fun onAgentStarted(agent: String, input: String) {}

    open suspend fun onToolCall(agent: String, tool: String, args: String) {}

    open suspend fun onToolResult(agent: String, tool: String, result: String) {}

    open suspend fun onAgentFinished(agent: String, result: String?) {}

    open suspend fun onAgentError(agent: String, e: Throwable) {}

    companion object {
        val NoOp: EventHandler = EventHandler()
    }
}
