package ai.grazie.model.llm.chat.v5

import ai.grazie.model.llm.data.stream.LLMStreamData
import kotlinx.coroutines.flow.Flow

/** Continues a chat, streaming the reply as text and function-call chunks. */
interface LLMChatService {
    suspend fun chat(request: LLMChatRequest): Flow<LLMStreamData>
}
