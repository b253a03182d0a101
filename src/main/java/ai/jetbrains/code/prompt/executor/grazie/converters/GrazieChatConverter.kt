/*
 * Turns the prompt's messages, in order, into a chat. System, user and assistant messages map one
 * to one. A tool call becomes an assistant message tagged with the tool name, and a tool result
 * becomes a function message.
 */
package ai.jetbrains.code.prompt.executor.grazie.converters

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message

public fun Prompt.toLLMChat(): LLMChat = with(LLMChat.Builder()) {
    messages.forEach { message ->
        when (message) {
            is Message.System -> system(message.content)
            is Message.User -> user(message.content)
            is Message.Assistant -> assistant(message.content)

            is Message.Tool -> when (message) {
                is Message.Tool.Call -> assistant(message.tool, message.content)
                is Message.Tool.Result -> function(message.tool, message.content)
            }
        }
    }

    build()
}
