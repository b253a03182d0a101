package ai.grazie.code.agents.ideformer.model.agent.configs.simple_v2

import ai.grazie.code.agents.ideformer.model.llm.LLMConfig
import ai.grazie.code.agents.ideformer.serialization.LLMConfigSerializer
import kotlinx.serialization.Serializable

/**
 * A simple v2 agent on any LLM config; the LLM config is written without a type tag.
 */
@Serializable
public data class DefaultSimpleAgentV2Config(
    @Serializable(with = LLMConfigSerializer::class)
    override val llmConfig: LLMConfig,
    override val simpleConfig: SimpleAgentV2Config.SimpleConfig = SimpleAgentV2Config.SimpleConfig(),
) : SimpleAgentV2Config
