/*
 * Authenticates with a fixed token sent in a JWT request header, without any proxy.
 */
package ai.grazie.code.agents.ideformer.connection.auth

import io.ktor.http.Headers
import io.ktor.http.headers

public class GrazieTokenBasedAuthProvider(public val token: String) : AuthConfigurationProvider {
    override fun getAuthHeaders(): Headers = headers {
        append("Grazie-Authenticate-JWT", token)
    }

    /**
     * Returns the same direct setting for every token.
     */
    override fun getProxyConfiguration(): ProxyConfiguration = ProxyConfiguration.DirectProxy
}
