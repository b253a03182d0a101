package ai.grazie.code.agents.local.features

import ai.grazie.code.agents.local.InternalAgentsApi
import ai.grazie.code.agents.local.agent.LocalAgentStorageKey

public interface KotlinAIAgentFeature<Config, FeatureT> {
    /**
     * Scope key that provides an internal storage for feature state throughout an agent lifecycle.
     */
    public val key: LocalAgentStorageKey<FeatureT>
    /**
     * Initialize a new feature configuration
     */
    public fun createInitialConfig(): Config
    public fun install(
        config: Config,
        pipeline: AIAgentPipeline,
    )
    /**
     * The cast is unchecked because Config is erased, so a wrong config type is not caught here
     * and fails later inside install.
     */
    @InternalAgentsApi
    public fun installUnsafe(config: Any?, pipeline: AIAgentPipeline) {
        @Suppress("UNCHECKED_CAST")
        install(config as Config, pipeline)
    }
}
