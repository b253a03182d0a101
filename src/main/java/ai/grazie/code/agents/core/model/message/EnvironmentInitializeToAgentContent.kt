/*
 * Abstract initialization payload sent from the environment to an agent; subclasses must supply
 * the agent id and message.
 */
package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

@Serializable
abstract class EnvironmentInitializeToAgentContent : EnvironmentToAgentContent {
    abstract override val agentId: String
    abstract override val message: String
}
