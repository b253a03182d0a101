package ai.jetbrains.code.prompt.dsl

import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.message.Message
import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * The messages sent to a model in one request; id names the request's purpose.
 */
data class Prompt(val messages: List<Message>, val model: LLModel, val id: String)

class PromptBuilder {
    private val messages = mutableListOf<Message>()

    fun system(init: TextContentBuilder.() -> Unit) {
        messages.add(Message.System(TextContentBuilder().apply(init).build()))
    }

    fun user(init: TextContentBuilder.() -> Unit) {
        messages.add(Message.User(TextContentBuilder().apply(init).build()))
    }

    fun build(model: LLModel, id: String): Prompt = Prompt(messages.toList(), model, id)
}

fun prompt(model: LLModel, id: String, build: PromptBuilder.() -> Unit): Prompt = PromptBuilder().apply(build).build(model, id)
