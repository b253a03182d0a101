package ai.grazie.code.agents.core.model.message

/**
 * What the environment tells the agent with [agentId].
 */
public interface EnvironmentToAgentContent {
    public val agentId: String
    public val message: String
}
