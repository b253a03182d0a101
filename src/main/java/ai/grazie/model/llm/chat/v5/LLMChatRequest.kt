package ai.grazie.model.llm.chat.v5

import ai.grazie.utils.attributes.Attributes

/** A chat to continue, with the parameters of the call (see LLMParameters). */
data class LLMChatRequest(val chat: LLMChat, val parameters: Attributes = Attributes())
