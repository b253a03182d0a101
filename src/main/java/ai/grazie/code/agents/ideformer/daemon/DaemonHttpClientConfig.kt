/*
 * Ktor client setup whose default request goes over plain HTTP to the loopback address, so request
 * URLs stay on this machine.
 */
package ai.grazie.code.agents.ideformer.daemon

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.URLProtocol

internal val DaemonHttpClientConfig: HttpClientConfig<*>.() -> Unit = {
    defaultRequest {
        url {
            protocol = URLProtocol.HTTP
            host = "127.0.0.1"
        }
    }
}
