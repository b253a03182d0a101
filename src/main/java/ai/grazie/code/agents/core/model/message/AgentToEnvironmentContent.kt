/*
 * Serializable payload naming an agent, a tool and that tool's arguments as a raw JSON object.
 */
package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
public data class AgentToEnvironmentContent(
    val agentId: String,
    val toolName: String,
    val toolArgs: JsonObject,
)
