package ai.grazie.code.agents.core.exception

/**
 * Base of the errors an agent service reports; each subclass stands for one AIAgentServiceErrorType.
 */
public open class AIAgentEngineException(message: String) : Exception(message)

public class UnexpectedServerException(message: String) : AIAgentEngineException(message)

public class UnexpectedMessageTypeException(message: String) : AIAgentEngineException(message)

public class MalformedMessageException(message: String) : AIAgentEngineException(message)

public class AgentNotFoundException(message: String) : AIAgentEngineException(message)
