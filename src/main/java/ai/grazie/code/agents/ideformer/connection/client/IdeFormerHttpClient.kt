/*
 * Derives an HTTP client from a base client, adding logging, timeouts, JSON negotiation and a
 * default target taken from the config. A send interceptor then adds an auth header to outgoing
 * requests. Calls through IdeFormerApi.V1 depend on the default target and the JSON setup made
 * here.
 */
package ai.grazie.code.agents.ideformer.connection.client

import ai.grazie.code.agents.ideformer.connection.IdeFormerClientConfig
import ai.grazie.code.agents.ideformer.serialization.IdeFormerJsonConfig
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.plugin
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json

public fun ideFormerHttpClient(config: IdeFormerClientConfig, baseClient: HttpClient): HttpClient {
    val client = baseClient.config {
        install(Logging) {
            // The level is read once, when the client is built, so turning on debug logging later
            // does not enable logging on this client.
            level = if (IdeFormerHttpClientLogger.logger.debugEnabled) LogLevel.ALL else LogLevel.NONE
            logger = IdeFormerHttpClientLogger()
            // Hides the JWT header's value in logs, matching its name in any letter case.
            sanitizeHeader { header -> header.equals("Grazie-Authenticate-JWT", ignoreCase = true) }
        }

        install(HttpTimeout) {
            connectTimeoutMillis = config.timeout.connectTimeoutMillis
            requestTimeoutMillis = config.timeout.requestTimeoutMillis
            socketTimeoutMillis = config.timeout.socketTimeoutMillis
        }

        install(ContentNegotiation) {
            json(IdeFormerJsonConfig)
        }

        // Sets only protocol, host and port, so each request still supplies its own path.
        defaultRequest {
            url {
                protocol = config.connection.protocol
                host = config.connection.host
                port = config.connection.port
            }
        }
    }

    // Adds the local auth token to every request when a token provider is configured
    client.plugin(HttpSend).intercept { baseRequest ->
        config.connection.localAuthTokenProvider?.let { tokenProvider ->
            baseRequest.headers.append(HttpHeaders.Authorization, "Basic ${tokenProvider()}")
        }
        // The request is always sent, with or without the header. The provider is called on every
        // send, so a changed token is used without rebuilding the client.
        execute(baseRequest)
    }

    return client
}
