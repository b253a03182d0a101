package ai.grazie.code.agents.ideformer.model.agent.configs

import kotlinx.serialization.Serializable

/**
 * What an agent does when it runs out of iterations: FORCE stops it there.
 */
@Serializable
public enum class EarlyStoppingMethod {
    FORCE,
}
