package ai.grazie.code.agents.local.agent.stage

import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.agent.LocalAgentState
import ai.grazie.code.agents.local.agent.LocalAgentStorage
import ai.grazie.code.agents.local.environment.AgentEnvironment
import ai.grazie.code.agents.local.features.AIAgentPipeline

/**
 * What the nodes of a stage work with: the environment that runs tools, the LLM session, the
 * storage and the pipeline that features listen on.
 */
class LocalAgentStageContext internal constructor(
    val environment: AgentEnvironment,
    val config: LocalAgentConfig,
    val llm: LocalAgentLLMContext,
    val storage: LocalAgentStorage,
    val pipeline: AIAgentPipeline,
    internal val state: LocalAgentState,
)
