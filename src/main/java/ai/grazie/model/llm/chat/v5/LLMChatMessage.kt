package ai.grazie.model.llm.chat.v5

import ai.grazie.model.llm.chat.LLMChatRole

/** One message of a chat; only an assistant's function call has no content. */
sealed class LLMChatMessage {
    abstract val role: LLMChatRole
    abstract val content: String?
}

data class LLMChatSystemMessage(override val content: String) : LLMChatMessage() {
    override val role: LLMChatRole get() = LLMChatRole.System
}

data class LLMChatUserMessage(override val content: String) : LLMChatMessage() {
    override val role: LLMChatRole get() = LLMChatRole.User
}

/** An assistant's reply: text, or a call of the function [functionCall] names. */
data class LLMChatAssistantMessage(
    override val content: String?,
    val functionCall: FunctionCallResponse? = null,
) : LLMChatMessage() {
    override val role: LLMChatRole get() = LLMChatRole.Assistant

    val isFunctionCall: Boolean get() = functionCall != null

    /** The called function's name and its arguments as JSON text. */
    data class FunctionCallResponse(val functionName: String, val content: String)
}

/** The result of the function [name], answering the assistant's call before it. */
data class LLMChatFunctionMessage(val name: String, override val content: String) : LLMChatMessage() {
    override val role: LLMChatRole get() = LLMChatRole.Function
}
