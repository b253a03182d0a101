/*
 * Defines the serializable base for language model configurations: a sealed class whose subclasses
 * share connection settings (headers, proxy, environment, client auth type and version). These
 * start null and can be assigned only within the module. It also holds message texts for checks
 * that values are positive.
 */
package ai.grazie.code.agents.ideformer.model.llm

import ai.grazie.code.agents.core.grazie.GrazieEnvironment
import ai.grazie.code.agents.core.grazie.GrazieEnvironmentSerializer
import ai.grazie.code.agents.ideformer.connection.auth.ProxyConfiguration
import ai.grazie.code.agents.ideformer.serialization.ProxyConfigurationSerializer
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import kotlinx.serialization.Serializable

@Serializable
sealed class LLMConfig {
    /**
     * Each header name maps to all its values; stays null until assigned.
     */
    internal var headers: Map<String, List<String>>? = null
    @Serializable(with = ProxyConfigurationSerializer::class)
    internal var proxyConfiguration: ProxyConfiguration? = null
    @Serializable(with = GrazieEnvironmentSerializer::class)
    internal var grazieEnvironment: GrazieEnvironment? = null
    internal var clientAuthType: AuthType? = null
    internal var clientAuthVersion: AuthVersion? = null

    /**
     * Protected, so only subclasses reach these messages, and the constants are internal to the
     * module.
     */
    protected object Precondition {
        internal const val TIMEOUT = "Timeout must be positive!"
        internal const val RETRIES = "Number of retries must be positive!"
        internal const val MAX_TOKENS = "Token sampling limit must be positive!"
    }
}
