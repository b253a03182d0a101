/*
 * These are the roles of a multimodal chat; unlike LLMChatRole, they include no Function role.
 */
package ai.grazie.model.llm.chat.multimodal

enum class LLMMultiModalChatRole {
    System,
    User,
    Assistant,
}
