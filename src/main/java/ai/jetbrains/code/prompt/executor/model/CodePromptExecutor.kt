/*
 * Declares how a prompt is run against a model. The single-argument form passes no tools and
 * returns only the response text.
 */
package ai.jetbrains.code.prompt.executor.model

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message

public interface CodePromptExecutor {
    public suspend fun execute(prompt: Prompt): String =
        execute(prompt, emptyList()).content

    public suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): Message.Response
}
