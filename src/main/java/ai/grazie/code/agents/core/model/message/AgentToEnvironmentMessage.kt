/*
 * Sealed base for agent-to-environment messages, each tied to a session UUID.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID

import kotlinx.serialization.Serializable

@Serializable
public sealed interface AgentToEnvironmentMessage {
    public val sessionUuid: UUID
}
