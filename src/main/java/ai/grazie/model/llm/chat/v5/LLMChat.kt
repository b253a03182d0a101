/*
 * Holds a chat as an ordered message list that Builder fills one call at a time.
 */
package ai.grazie.model.llm.chat.v5

data class LLMChat(val messages: List<LLMChatMessage>) {
    /** Adds messages in order. */
    class Builder {
        /**
         * Messages go out in the order they are added; build copies the list, so later adds leave
         * built chats unchanged.
         */
        private val messages = mutableListOf<LLMChatMessage>()

        fun system(content: String) = messages.add(LLMChatSystemMessage(content))

        fun user(content: String) = messages.add(LLMChatUserMessage(content))

        fun assistant(content: String) = messages.add(LLMChatAssistantMessage(content))

        /** The assistant's call of [function] with the JSON arguments [content]. */
        fun assistant(function: String, content: String) =
            messages.add(LLMChatAssistantMessage(null, LLMChatAssistantMessage.FunctionCallResponse(function, content)))

        /**
         * The builder does not pair this message with an assistant call, so callers must keep that
         * order themselves.
         */
        fun function(name: String, content: String) = messages.add(LLMChatFunctionMessage(name, content))

        fun build(): LLMChat = LLMChat(messages.toList())
    }
}
