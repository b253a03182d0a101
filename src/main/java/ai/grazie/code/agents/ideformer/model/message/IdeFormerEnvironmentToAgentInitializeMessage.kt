/*
 * Defines the initialization message that an environment sends to an agent, carried in polymorphic
 * JSON under the type name INIT.
 */
package ai.grazie.code.agents.ideformer.model.message

import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentMessage
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * INIT is the discriminator value that polymorphic decoding matches to pick this class.
 */
@Serializable
@SerialName("INIT")
data class IdeFormerEnvironmentToAgentInitializeMessage(
    override val content: IdeFormerEnvironmentInitializeMessageContent,
) : EnvironmentInitializeToAgentMessage() {
    // Always written, even though it is empty
    @EncodeDefault(EncodeDefault.Mode.ALWAYS) private val sessionUuid: String = ""
}
