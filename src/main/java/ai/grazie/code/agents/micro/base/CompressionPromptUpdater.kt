/*
 * Appends the given tool result to a prompt through ToolResultWriter, followed by
 * CompressionUserMessage as a user message.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.model.message.ToolCall
import ai.jetbrains.code.prompt.dsl.PromptBuilder

internal class CompressionPromptUpdater(private val result: ToolCall.Result) : (PromptBuilder) -> Unit {
    override fun invoke(updatePrompt: PromptBuilder) {
        updatePrompt.tool(ToolResultWriter(result))

        // The user message is appended after the tool result.
        updatePrompt.user(CompressionUserMessage)
    }
}
