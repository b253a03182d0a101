/*
 * Carries an agent-service error as a serializable type and message, and converts it into the
 * matching AIAgentEngineException subclass with the same message.
 */
package ai.grazie.code.agents.core.model

import ai.grazie.code.agents.core.exception.AIAgentEngineException
import ai.grazie.code.agents.core.exception.AgentNotFoundException
import ai.grazie.code.agents.core.exception.MalformedMessageException
import ai.grazie.code.agents.core.exception.UnexpectedMessageTypeException
import ai.grazie.code.agents.core.exception.UnexpectedServerException

import kotlinx.serialization.Serializable

@Serializable
public data class AIAgentServiceError(
    val type: AIAgentServiceErrorType,
    val message: String
) {
    /**
     * The when is an expression with no else branch, so it must cover every error type; adding a
     * type fails compilation until it is mapped here.
     */
    public fun asException(): AIAgentEngineException = when (type) {
        AIAgentServiceErrorType.UNEXPECTED_ERROR -> UnexpectedServerException(message)
        AIAgentServiceErrorType.UNEXPECTED_MESSAGE_TYPE -> UnexpectedMessageTypeException(message)
        AIAgentServiceErrorType.MALFORMED_MESSAGE -> MalformedMessageException(message)
        AIAgentServiceErrorType.AGENT_NOT_FOUND -> AgentNotFoundException(message)
    }
}
