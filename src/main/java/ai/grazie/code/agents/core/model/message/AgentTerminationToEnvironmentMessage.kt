/*
 * Termination message an agent sends to its environment to close one session; content and error
 * both default to null.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.utils.mpp.UUID

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("TERMINATION")
public data class AgentTerminationToEnvironmentMessage(
    override val sessionUuid: UUID,
    val content: AgentToEnvironmentContent? = null,
    val error: AIAgentServiceError? = null,
) : AgentToEnvironmentMessage
