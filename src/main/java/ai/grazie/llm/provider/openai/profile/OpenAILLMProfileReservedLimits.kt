package ai.grazie.llm.provider.openai.profile

/**
 * The share of OpenAI's rate limits reserved for a profile: tokens and requests per minute.
 */
public data class OpenAILLMProfileReservedLimits(val tokensPerMinute: Long, val requestsPerMinute: Long)
