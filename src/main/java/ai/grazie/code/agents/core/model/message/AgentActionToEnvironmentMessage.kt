package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents an action sent from an agent to the environment.
 */
@Serializable
@SerialName("ACTION")
public data class AgentActionToEnvironmentMessage(
    override val sessionUuid: UUID,
    val content: AgentToEnvironmentContent
) : AgentToEnvironmentMessage
