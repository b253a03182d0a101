/*
 * Carries an agent's service error for one session to the environment as a serializable message.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.utils.mpp.UUID

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "ERROR" is what tells this message apart from the "ACTION" one when they are
 * serialized.
 */
@Serializable
@SerialName("ERROR")
public data class AgentErrorToEnvironmentMessage(
    override val sessionUuid: UUID,
    val error: AIAgentServiceError,
) : AgentToEnvironmentMessage
