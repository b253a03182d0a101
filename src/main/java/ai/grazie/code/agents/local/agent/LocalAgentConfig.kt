package ai.grazie.code.agents.local.agent

import ai.jetbrains.code.prompt.dsl.Prompt

/**
 * What a local agent starts from: its [prompt] and the most node steps it may take.
 */
data class LocalAgentConfig(val prompt: Prompt, val maxAgentIterations: Int)
