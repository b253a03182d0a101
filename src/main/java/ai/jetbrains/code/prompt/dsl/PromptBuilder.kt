/*
 * Collects messages into one list in call order. Each text block is rendered by the text builder
 * and wrapped in its role. Tool calls and results go through an inner builder that appends to the
 * same list.
 */
package ai.jetbrains.code.prompt.dsl

import ai.jetbrains.code.prompt.message.Message
import ai.jetbrains.code.prompt.text.TextContentBuilder
import ai.jetbrains.code.prompt.text.text

/**
 * Adds messages in order: system and user texts, the assistant's answers, tool calls and results.
 */
class PromptBuilder {
    internal val messages = mutableListOf<Message>()

    fun system(init: TextContentBuilder.() -> Unit) {
        messages.add(Message.System(text(init)))
    }

    fun user(init: TextContentBuilder.() -> Unit) {
        messages.add(Message.User(text(init)))
    }

    fun assistant(init: TextContentBuilder.() -> Unit) {
        messages.add(Message.Assistant(text(init)))
    }

    /**
     * The inner builder is kept for nothing: as an inner class, its call and result append
     * straight to the outer list.
     */
    fun tool(init: ToolMessageBuilder.() -> Unit) {
        ToolMessageBuilder().apply(init)
    }

    fun message(message: Message) {
        messages.add(message)
    }

    fun messages(messages: List<Message>) {
        this.messages.addAll(messages)
    }

    inner class ToolMessageBuilder {
        fun call(tool: String, content: String) {
            messages.add(Message.Tool.Call(tool, content))
        }

        fun result(tool: String, content: String) {
            messages.add(Message.Tool.Result(tool, content))
        }
    }
}
