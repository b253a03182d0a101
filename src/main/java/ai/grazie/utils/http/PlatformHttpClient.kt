package ai.grazie.utils.http

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.UserAgent

/** Builds the Ktor clients the gateway clients send through. */
object PlatformHttpClient {
    /** A client on the CIO engine; a non-empty [userAgent] goes out in the User-Agent header. */
    fun client(userAgent: String, configure: HttpClientConfig<*>.() -> Unit): HttpClient = HttpClient(CIO) {
        if (userAgent.isNotEmpty()) install(UserAgent) { agent = userAgent }
        configure()
    }
}
