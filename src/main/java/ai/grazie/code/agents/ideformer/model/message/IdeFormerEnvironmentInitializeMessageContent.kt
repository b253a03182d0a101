/*
 * Holds an agent id, message text and agent config as environment-initialize content sent to an
 * agent.
 */
package ai.grazie.code.agents.ideformer.model.message

import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentContent
import ai.grazie.code.agents.ideformer.model.agent.configs.IdeFormerAgentConfig
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * The contextual config needs its serializer supplied by the serializers module at runtime.
 */
@Serializable
public data class IdeFormerEnvironmentInitializeMessageContent(override val agentId: String, override val message: String, @Contextual public val config: IdeFormerAgentConfig) : EnvironmentInitializeToAgentContent()
