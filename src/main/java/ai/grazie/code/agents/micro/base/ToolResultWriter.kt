/*
 * Writes a tool call result into a tool message by passing the result's tool and content to the
 * builder's result call.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.model.message.ToolCall
import ai.jetbrains.code.prompt.dsl.PromptBuilder

internal class ToolResultWriter(private val result: ToolCall.Result) : (PromptBuilder.ToolMessageBuilder) -> Unit {
    override fun invoke(builder: PromptBuilder.ToolMessageBuilder) {
        builder.result(result.tool, result.content)
    }
}
