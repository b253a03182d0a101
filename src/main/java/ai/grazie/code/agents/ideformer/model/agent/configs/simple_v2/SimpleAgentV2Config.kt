/*
 * Defines a serializable, sealed agent configuration that pairs an LLM configuration with loop
 * settings: an optional system prompt, chat and tool-calling iteration caps, and an early stopping
 * method.
 */
package ai.grazie.code.agents.ideformer.model.agent.configs.simple_v2

import ai.grazie.code.agents.core.model.agent.AgentSystemPrompt
import ai.grazie.code.agents.ideformer.model.agent.configs.EarlyStoppingMethod
import ai.grazie.code.agents.ideformer.model.agent.configs.IdeFormerAgentConfig
import ai.grazie.code.agents.ideformer.model.llm.LLMConfig
import kotlinx.serialization.Serializable

@Serializable
sealed interface SimpleAgentV2Config : IdeFormerAgentConfig {
    override val llmConfig: LLMConfig
    val simpleConfig: SimpleConfig

    @Serializable
    data class SimpleConfig(
        val systemPrompt: AgentSystemPrompt? = null,
        val maxChatIterations: Int = 50,
        val maxToolCallingIterations: Int = 50,
        val earlyStoppingMethod: EarlyStoppingMethod = EarlyStoppingMethod.FORCE,
    )
}
