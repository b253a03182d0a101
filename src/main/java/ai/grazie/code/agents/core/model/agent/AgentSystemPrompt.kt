package ai.grazie.code.agents.core.model.agent

import kotlinx.serialization.Serializable

/**
 * The system prompt an agent starts its chat with, written as a plain string.
 */
@JvmInline
@Serializable
public value class AgentSystemPrompt(public val text: String)
