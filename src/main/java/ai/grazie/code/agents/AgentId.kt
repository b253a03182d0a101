package ai.grazie.code.agents

import kotlinx.serialization.Serializable

/** The name an agent is known by, locally and to the gateway. */
@Serializable
@JvmInline
value class AgentId(val id: String)
