package ai.grazie.code.agents.local.features.handler

import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.agent.stage.LocalAgentStage

public class AgentUpdateContext<FeatureT>(public val strategy: LocalAgentStrategy, public val feature: FeatureT) {

    /**
     * Provides read access to the list of stages currently defined in the agent's strategy.
     *
     * @param block a lambda that receives a list of stages for reading purposes.
     */
    public fun readStages(block: (List<LocalAgentStage>) -> Unit) {
        // Passes the strategy's own stage list; no copy is made here, so the block sees the live
        // list.
        block(strategy.stages)
    }
}
