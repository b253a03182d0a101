package ai.grazie.code.agents.ideformer.model.agent.configs

import ai.grazie.code.agents.ideformer.model.llm.LLMConfig

/**
 * Configuration an IdeFormer agent is initialized with; encoded through AgentConfigSerializer.
 */
public interface IdeFormerAgentConfig {
    public val llmConfig: LLMConfig
}
