/*
 * Returns true only when the agent's isTooBig check rejects the read session's prompt as too big.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMReadSession

internal class ReadSessionFitsCheck(private val agent: MicroAgentBase) {
    suspend operator fun invoke(session: LocalAgentLLMReadSession): Boolean {
        return !agent.isTooBig(session.prompt)
    }
}
