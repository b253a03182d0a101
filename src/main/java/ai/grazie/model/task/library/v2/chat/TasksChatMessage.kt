package ai.grazie.model.task.library.v2.chat

import ai.grazie.model.llm.chat.LLMChatRole
import kotlinx.serialization.Serializable

/** A message of a task's chat, e.g. a tool's result handed back to the model. */
@Serializable
data class TasksChatMessage(val role: LLMChatRole, val content: String)
