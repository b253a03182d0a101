package ai.grazie.llm.tools

import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import kotlinx.coroutines.flow.Flow

/**
 * Joins streamed function-call chunks into calls: a chunk with a name starts a call, and the
 * chunks after it add to its arguments. Chunks before the first name are dropped.
 */
internal suspend fun collectFunctionCalls(chunks: Flow<LLMStreamFunctionCall>): List<LLMChatAssistantMessage.FunctionCallResponse> {
    val calls = mutableListOf<Pair<String, StringBuilder>>()
    chunks.collect {
        if (it.name != null) calls += it.name to StringBuilder(it.content)
        else calls.lastOrNull()?.second?.append(it.content)
    }
    return calls.map { (name, content) -> LLMChatAssistantMessage.FunctionCallResponse(name, content.toString()) }
}
