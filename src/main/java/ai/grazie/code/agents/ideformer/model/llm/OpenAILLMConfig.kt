package ai.grazie.code.agents.ideformer.model.llm

import ai.grazie.code.agents.core.isPositive
import ai.grazie.code.agents.core.model.Temperature
import ai.grazie.code.agents.core.model.llm.OpenAIModel
import ai.grazie.code.agents.ideformer.model.OpenAIAPIKey
import kotlinx.serialization.Serializable

/**
 * OpenAILLMConfig wraps config of the LLMProvider with some additional fields.
 *
 * @param model LLM model to use.
 * @param temperature Temperature to use. Higher temperature results in outputs that are "less predictable".
 * @param maxRetries Maximum number of retries to use before failing.
 * @param maxTokens Maximum number of tokens to generate, defaults to null.
 * @param toolChoice Tool choice setting.
 * @param timeout Timeout, defaults to null.
 */
@Serializable
public data class OpenAILLMConfig(
    val apiKey: OpenAIAPIKey,
    val model: OpenAIModel = OpenAIModel.GPT_4O_MINI,
    val temperature: Temperature = Temperature.MIN,
    val maxRetries: Int = 2,
    val maxTokens: Int? = null,
    val toolChoice: String? = "auto",
    val timeout: Double? = null
) : LLMConfig() {
    init {
        // Any failed check throws IllegalArgumentException when the config is built.
        require(maxRetries.isPositive()) { "Number of retries must be positive!" }
        // A null token limit is checked as 1, so it always passes; only an explicit value is
        // tested.
        require((maxTokens ?: 1).isPositive()) { "Token sampling limit must be positive!" }
        // A null timeout is likewise checked as 1.0 and always passes.
        require((timeout ?: 1.0).isPositive()) { "Timeout must be positive!" }
    }
}
