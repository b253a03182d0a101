package ai.grazie.model.llm.chat.v5

data class LLMChat(val messages: List<LLMChatMessage>)
