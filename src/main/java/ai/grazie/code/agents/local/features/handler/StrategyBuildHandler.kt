/*
 * Single-method callback invoked with an AgentUpdateContext that carries the strategy and the
 * feature.
 */
package ai.grazie.code.agents.local.features.handler

public fun interface StrategyBuildHandler<FeatureT> {
    public fun handleStrategyCreated(context: AgentUpdateContext<FeatureT>)
}
