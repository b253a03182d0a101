/*
 * Wraps a chat service so the model is offered a fixed set of tools and its function calls are
 * answered without the caller's involvement. `chat` checks the request, attaches the tools'
 * function descriptions as JSON, and passes it to `execute`. `execute` streams text pieces
 * straight through while holding back function-call pieces. The held pieces go through
 * `collectFunctionCalls`, are dispatched to the matching tools, and the answers are appended to
 * the history before the service is queried again.
 */
package ai.grazie.llm.tools

import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.chat.v5.LLMChatRequest
import ai.grazie.model.llm.chat.v5.LLMChatService
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.LoggerFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow

class LLMChatServiceWithTools(
    private val chat: LLMChatService,
    private val tools: List<LLMTool<*>>,
) {
    companion object {
        private val logger = LoggerFactory.create("ai.grazie.llm.tools.LLMChatServiceWithTools")
    }

    suspend fun chat(request: LLMChatRequest): Flow<LLMStreamData> {
        // Both parameters are rejected so that the tool list injected below is the only source of
        // function definitions and call control.
        if (request.parameters[LLMParameters.functions] != null) {
            throw IllegalArgumentException("Functions should not be set explicitly")
        }

        if (request.parameters[LLMParameters.functionCall] != null) {
            throw IllegalArgumentException("FunctionCall should not be set explicitly")
        }

        return execute(request.copy(parameters = request.parameters.put(
            LLMParameters.functions,
            Attributes.Value.Json(JSON.string(tools.map { it.function }))
        )))
    }

    // Streams non-function output directly; collected function calls are answered by the tools
    // and the conversation is continued with their results.
    private suspend fun execute(request: LLMChatRequest): Flow<LLMStreamData> = flow {
        // These flags only drive the mixed-response warning; text already emitted stays with the
        // caller even when calls follow.
        var seenFunction = false
        val possibleFunction = mutableListOf<LLMStreamFunctionCall>()

        var seenOtherTypes = false
        chat.chat(request).collect {
            if (it is LLMStreamFunctionCall) {
                seenFunction = true
                possibleFunction.add(it)
            } else {
                seenOtherTypes = true
                emit(it)
            }
        }

        if (seenFunction && seenOtherTypes) {
            logger.warning { "Got mixed response from LLM that includes both functions and text" }
        }

        if (possibleFunction.isEmpty()) {
            return@flow
        }

        val funcCall = collectFunctionCalls(possibleFunction.asFlow().filterIsInstance<LLMStreamFunctionCall>())
        val functionResponses = respondToFunctionCalls(funcCall)
        // When no call found a tool, the history would be unchanged, so the loop stops here.
        if (functionResponses.isEmpty()) {
            return@flow
        }
        val responseRequest = request.copy(
            chat = request.chat.copy(messages = request.chat.messages + functionResponses),
        )

        // Recurses with the extended history, so this repeats until a reply contains no function
        // calls or no call gets an answer from a tool.
        emitAll(execute(responseRequest))
    }

    /**
     * For two calls where only one name matches a tool, two messages are added: an assistant
     * message restating that call and a function message carrying its result.
     */
    private suspend fun respondToFunctionCalls(calls: List<LLMChatAssistantMessage.FunctionCallResponse>): List<LLMChatMessage> = calls.flatMap {
        val (funcName, payload) = it
        // The result is null when no tool's function name equals the call name or when processing
        // returns null; either way the call adds no messages.
        val funcResponse = tools.firstOrNull { tool -> tool.function.name == funcName }?.processFromSerialized(payload)
        if (funcResponse != null) {
            listOf(
                LLMChatAssistantMessage(
                    null,
                    LLMChatAssistantMessage.FunctionCallResponse(funcName, payload)
                ),
                LLMChatFunctionMessage(funcName, funcResponse),
            )
        } else {
            emptyList()
        }
    }
}
