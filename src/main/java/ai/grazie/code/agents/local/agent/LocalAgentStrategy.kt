package ai.grazie.code.agents.local.agent

import ai.grazie.code.agents.local.agent.stage.LocalAgentStage
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext

/**
 * The stages an agent runs one after another, each taking the output of the one before.
 */
class LocalAgentStrategy(val name: String, val stages: List<LocalAgentStage>) {
    suspend fun run(contexts: (LocalAgentStage) -> LocalAgentStageContext, input: Any?): Any? =
        stages.fold(input) { current, stage -> stage.execute(contexts(stage), current) }
}
