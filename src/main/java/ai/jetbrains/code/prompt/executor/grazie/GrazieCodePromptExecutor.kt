package ai.jetbrains.code.prompt.executor.grazie

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.grazie.converters.toAttributes
import ai.jetbrains.code.prompt.executor.grazie.converters.toLLMChat
import ai.jetbrains.code.prompt.executor.grazie.converters.toLLMFunction
import ai.jetbrains.code.prompt.executor.grazie.converters.toProfileID
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message

/**
 * Runs prompts through the API gateway's chat: the prompt, its model, its parameters and the tools
 * go through the converters. A reply with a function call becomes a [Message.Tool.Call] (the first
 * call, when the model makes several), any other reply a [Message.Assistant] with the whole text.
 */
class GrazieCodePromptExecutor(private val client: SuspendableAPIGatewayClient) : CodePromptExecutor {
    override suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): Message.Response {
        var parameters = prompt.params.toAttributes(prompt.model)
        if (tools.isNotEmpty()) {
            parameters = parameters.put(LLMParameters.functions, Attributes.Value.Json(JSON.string(tools.map { it.toLLMFunction() })))
        }

        val text = StringBuilder()
        var call: Pair<String, StringBuilder>? = null
        var calls = 0
        client.llm().chat(prompt.model.toProfileID(), prompt.toLLMChat(), parameters).collect {
            when (it) {
                is LLMStreamText -> text.append(it.content)
                is LLMStreamFunctionCall -> when {
                    it.name != null -> if (calls++ == 0) call = it.name to StringBuilder(it.content)
                    calls == 1 -> call?.second?.append(it.content)
                }
            }
        }
        return call?.let { (name, arguments) -> Message.Tool.Call(name, arguments.toString()) } ?: Message.Assistant(text.toString())
    }
}
