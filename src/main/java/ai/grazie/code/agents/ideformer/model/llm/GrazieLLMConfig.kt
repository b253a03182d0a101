/*
 * Holds serializable settings for a Grazie LLM client, with a default for every field and a
 * positivity check on the token limit at construction.
 */
package ai.grazie.code.agents.ideformer.model.llm

import ai.grazie.code.agents.core.model.Temperature
import ai.grazie.code.agents.core.requirePositive
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import kotlinx.serialization.Serializable

@Serializable
data class GrazieLLMConfig(
    val profile: LLMProfileID = OpenAIProfileIDs.Chat.GPT4oMini,
    val clientAgentName: String = "ideformer",
    val clientAgentVersion: String = "dev",
    val maxTokensToSample: Int = 256,
    val temperature: Temperature = Temperature.MAX
) : LLMConfig() {

    init {
        // Placed in init so the check runs on each construction, including kotlinx
        // deserialization, not only on direct constructor calls.
        requirePositive(maxTokensToSample) { "Token sampling limit must be positive!" }
    }
}
