/*
 * Declares each model by id with its capability list. The models of one provider share that
 * provider's list, except o3-mini.
 */
package ai.jetbrains.code.prompt.llm

/**
 * The models the code assistant uses, each with the capabilities its provider serves.
 */
object JetBrainsAIModels {
    private val openAI = listOf(LLMCapability.Temperature, LLMCapability.Speculation, LLMCapability.Tools, LLMCapability.Schema.JSON.Full)
    /**
     * Google models get the simple JSON-schema capability, where the OpenAI and Anthropic lists
     * have the full one.
     */
    private val google = listOf(LLMCapability.Temperature, LLMCapability.Tools, LLMCapability.Schema.JSON.Simple)
    private val anthropic = listOf(LLMCapability.Temperature, LLMCapability.Tools, LLMCapability.Schema.JSON.Full)

    object OpenAI {
        // o3-mini has its own list: unlike the other OpenAI models, it lacks Temperature and
        // Speculation.
        val o3Mini = LLModel("openai-o3-mini", listOf(LLMCapability.Tools, LLMCapability.Schema.JSON.Full))
        val gPT4o = LLModel("openai-gpt-4o", openAI)
        val gPT4oMini = LLModel("openai-gpt-4o-mini", openAI)
    }

    object Google {
        val flash2_0 = LLModel("google-chat-gemini-flash-2.0", google)
        val flashLite2_0 = LLModel("google-chat-gemini-flash-lite-2.0", google)
    }

    object Anthropic {
        val sonnet_3_5 = LLModel("anthropic-claude-3.5-sonnet", anthropic)
        val sonnet_3_7 = LLModel("anthropic-claude-3.7-sonnet", anthropic)
    }
}
