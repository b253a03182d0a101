/*
 * These are the roles a chat message can carry, and each LLMChatMessage subclass fixes one.
 */
package ai.grazie.model.llm.chat

enum class LLMChatRole {
    System,
    User,
    Assistant,
    Function,
}
