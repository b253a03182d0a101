/*
 * Fixed profile ids of each provider, grouped by feature where a provider has several. Each id
 * string starts with its provider's name. These are the values LLMProfile.id holds and the key
 * that pricing lookups such as LLMPerTokenPricingProvider.credits take.
 */
package ai.grazie.model.llm.profile

object AlibabaProfileIDs {
    object Chat {
        val qwenTurbo = LLMProfileID("alibaba-qwen-turbo")
        val qwenPlus = LLMProfileID("alibaba-qwen-plus")
        val qwenMax = LLMProfileID("alibaba-qwen-max")
        val qwenMaxLong = LLMProfileID("alibaba-qwen-max-long")
    }

    object Completion {
        val codeCompletion = LLMProfileID("alibaba-code-completion")
    }
}

object OpenAIProfileIDs {
    object Chat {
        val GPT4 = LLMProfileID("openai-gpt-4")
        val GPT4Turbo = LLMProfileID("openai-gpt-4-turbo")
        val GPT4o = LLMProfileID("openai-gpt-4o")
        val GPT4oMini = LLMProfileID("openai-gpt-4o-mini")
        /**
         * The version here is spelled with a dash, giving openai-gpt-4-5.
         */
        val GPT4_5 = LLMProfileID("openai-gpt-4-5")
        val ChatGPT = LLMProfileID("openai-chat-gpt")
        val ChatGPT16k = LLMProfileID("openai-chat-gpt-16k")
        val O1 = LLMProfileID("openai-o1")
        val O1Mini = LLMProfileID("openai-o1-mini")
        val O3Mini = LLMProfileID("openai-o3-mini")
    }

    object Completion {
        val InstructGPT = LLMProfileID("openai-gpt-instruct")
    }

    object Embedding {
        val Ada = LLMProfileID("openai-embedding-ada")
        val Small = LLMProfileID("openai-embedding-small")
        val Large = LLMProfileID("openai-embedding-large")
    }
}

object GoogleProfileIDs {
    object Chat {
        /**
         * Google ids keep the dot in the version, as in flash-2.0, unlike the dashed OpenAI ids.
         */
        val geminiFlash2_0 = LLMProfileID("google-chat-gemini-flash-2.0")
        val geminiFlashLite2_0 = LLMProfileID("google-chat-gemini-flash-lite-2.0")
    }
}

/**
 * Anthropic ids sit directly on the object, with no feature grouping.
 */
object AnthropicProfileIDs {
    val claude_3_5_Sonnet = LLMProfileID("anthropic-claude-3.5-sonnet")
    val claude_3_7_Sonnet = LLMProfileID("anthropic-claude-3.7-sonnet")
}
