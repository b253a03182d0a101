/*
 * Carries an agent's initial environment message together with its LocalAgentConfig as
 * environment-initialize content.
 */
package ai.grazie.code.agents.local.model.message

import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentContent
import ai.grazie.code.agents.local.agent.LocalAgentConfig

public data class LocalAgentEnvironmentInitializeMessageContent(
    override val agentId: String,
    override val message: String,
    val config: LocalAgentConfig
) : EnvironmentInitializeToAgentContent()
