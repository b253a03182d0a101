/*
 * Adds the tool result and a follow-up user message to a write session's prompt, then requests an
 * LLM response with no tools offered.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMWriteSession
import ai.grazie.code.agents.local.model.message.ToolCall
import ai.jetbrains.code.prompt.message.Message

internal class CompressionRequest(private val result: ToolCall.Result) {
    suspend operator fun invoke(session: LocalAgentLLMWriteSession): Message.Response {
        // The prompt is updated before the request so the LLM sees the result.
        session.updatePrompt(CompressionPromptUpdater(result))
        return session.requestLLMWithoutTools()
    }
}
