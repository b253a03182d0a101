/*
 * Pairs a feature instance with its StrategyBuildHandler and forwards build contexts to that
 * handler.
 */
package ai.grazie.code.agents.local.features.handler

import ai.grazie.code.agents.local.InternalAgentsApi

public class StrategyHandler<FeatureT : Any>(public val feature: FeatureT, public val handler: StrategyBuildHandler<FeatureT>) {
    public fun handleAgentBuild(context: AgentUpdateContext<FeatureT>) { handler.handleStrategyCreated(context) }

    @InternalAgentsApi
    public fun handleAgentBuildUnsafe(context: AgentUpdateContext<*>) {
        // Because of erasure, the cast does no runtime check, so a mismatched feature type fails
        // only when the handler uses it.
        @Suppress("UNCHECKED_CAST")
        handleAgentBuild(context as AgentUpdateContext<FeatureT>)
    }
}
