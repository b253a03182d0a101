package ai.grazie.code.agents.local.agent

/** A failure of a local agent's run. */
open class LocalAgentException(message: String) : Exception(message)
