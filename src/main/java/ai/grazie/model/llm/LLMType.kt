package ai.grazie.model.llm

/** The provider behind an LLM profile. */
enum class LLMType {
    OpenAI,
    Alibaba,
}
