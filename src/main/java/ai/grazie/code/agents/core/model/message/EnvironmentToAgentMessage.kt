package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

/**
 * A message from the environment to an agent, tagged by its serial name in "type"; initialize
 * messages defined elsewhere come from the SerializersModule in use.
 */
@Serializable
public sealed interface EnvironmentToAgentMessage
