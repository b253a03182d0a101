package ai.grazie.code.agents.ideformer.connection.auth

import io.ktor.http.Headers

/**
 * Credentials and proxy the agent uses for its LLM calls; read again on every initialize.
 */
public interface AuthConfigurationProvider {
    public fun getAuthHeaders(): Headers

    public fun getProxyConfiguration(): ProxyConfiguration
}
