/*
 * Abstract initialization message whose subclasses must expose an initialization payload as their
 * content.
 */
package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

@Serializable
abstract class EnvironmentInitializeToAgentMessage : EnvironmentToAgentMessage {
    abstract val content: EnvironmentInitializeToAgentContent
}
