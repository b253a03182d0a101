/*
 * Observation payload as plain data, holding the target agent id and the message text.
 */
package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

@Serializable
data class EnvironmentObservationToAgentContent(
    override val agentId: String,
    override val message: String
) : EnvironmentToAgentContent
