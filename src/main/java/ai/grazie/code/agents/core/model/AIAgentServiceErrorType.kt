/*
 * Kinds of error an agent service reports, serialized by their constant names.
 */
package ai.grazie.code.agents.core.model

import kotlinx.serialization.Serializable

@Serializable
public enum class AIAgentServiceErrorType {
    UNEXPECTED_ERROR,
    UNEXPECTED_MESSAGE_TYPE,
    MALFORMED_MESSAGE,
    AGENT_NOT_FOUND,
}
