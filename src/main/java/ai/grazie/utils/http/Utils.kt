package ai.grazie.utils.http

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout

/** A client like this one that waits for slow replies (LLM calls) up to the given times. */
fun HttpClient.withExtendedTimeout(requestTimeoutMillis: Long, connectTimeoutMillis: Long, socketTimeoutMillis: Long): HttpClient =
    config {
        install(HttpTimeout) {
            this.requestTimeoutMillis = requestTimeoutMillis
            this.connectTimeoutMillis = connectTimeoutMillis
            this.socketTimeoutMillis = socketTimeoutMillis
        }
    }
