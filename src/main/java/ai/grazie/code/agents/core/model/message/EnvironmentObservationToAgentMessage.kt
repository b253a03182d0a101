/*
 * Observation message that pairs an observation payload with the UUID of the session it belongs
 * to.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When this message is serialized polymorphically, kotlinx writes OBSERVATION as its type
 * discriminator.
 */
@Serializable
@SerialName("OBSERVATION")
data class EnvironmentObservationToAgentMessage(
    val sessionUuid: UUID,
    val content: EnvironmentObservationToAgentContent,
) : EnvironmentToAgentMessage
