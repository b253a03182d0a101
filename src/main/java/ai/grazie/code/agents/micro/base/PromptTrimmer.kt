/*
 * Rebuilds a prompt from every system message, then the first user message, then the last
 * assistant message; all other messages are dropped.
 */
package ai.grazie.code.agents.micro.base

import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.PromptBuilder
import ai.jetbrains.code.prompt.message.Message

internal class PromptTrimmer(private val prompt: Prompt) : (PromptBuilder) -> Unit {
    override fun invoke(builder: PromptBuilder) {
        builder.messages(prompt.messages.filterIsInstance<Message.System>())

        // first and last throw NoSuchElementException if there is no user or assistant message.
        val user = prompt.messages.first { it is Message.User }
        builder.message(user)

        val assistant = prompt.messages.last { it is Message.Assistant }

        builder.message(assistant)
    }
}
