package ai.jetbrains.code.prompt.dsl

import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.message.Message
import ai.jetbrains.code.prompt.params.LLMParams

/**
 * The messages sent to [model], named by [id] (the feature that sends it).
 */
data class Prompt(
    val messages: List<Message>,
    val id: String,
    val model: LLModel,
    val params: LLMParams = LLMParams(),
)

fun prompt(model: LLModel, id: String, params: LLMParams = LLMParams(), build: PromptBuilder.() -> Unit): Prompt =
    Prompt(PromptBuilder().apply(build).messages, id, model, params)
