package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.model.message.ToolCall

/**
 * Checks that the current prompt is not too big for the agent.
 */
internal class StageReadSessionCheck(private val agent: MicroAgentBase) {
    suspend operator fun invoke(stage: LocalAgentStageContext, result: ToolCall.Result): Boolean {
        // Checks the prompt through a read session rather than a write session.
        return stage.llm.readSession(ReadSessionFitsCheck(agent)::invoke)
    }
}
