package ai.grazie.code.agents.core.model.llm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OpenAI chat models an agent can run on, written as OpenAI's model ids.
 */
@Serializable
public enum class OpenAIModel {
    @SerialName("gpt-4o-mini")
    GPT_4O_MINI,
}
