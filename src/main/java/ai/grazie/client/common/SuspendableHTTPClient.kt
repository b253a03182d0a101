package ai.grazie.client.common

import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.HeaderCollection
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Sends a request body and returns the reply; a status other than 2xx is returned, not thrown.
 */
interface SuspendableHTTPClient {
    suspend fun send(url: String, body: ByteArray, options: RequestOptions): HTTPResponse

    /** POSTs JSON bodies through a Ktor client. */
    class Ktor(private val client: HttpClient) : SuspendableHTTPClient {
        override suspend fun send(url: String, body: ByteArray, options: RequestOptions): HTTPResponse {
            val response = client.post(url) {
                options.headers.forEach { name, value -> header(name, value) }
                options.parameters.forEach { name, value -> parameter(name, value) }
                // A timeout needs the HttpTimeout plugin, which withExtendedTimeout installs.
                options.timeoutMillis?.let { timeout { requestTimeoutMillis = it } }
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            val headers = HeaderCollection()
            response.headers.forEach { name, values -> values.forEach { headers.add(name, it) } }
            return HTTPResponse(response.status.value, headers, response.bodyAsText())
        }
    }

    /** Adds the v5 credentials of [authData], and [headers] if given, to every request. */
    class WithV5(
        private val client: SuspendableHTTPClient,
        private val authData: AuthData,
        private val headers: HeaderCollection?
    ) : SuspendableHTTPClient {
        override suspend fun send(url: String, body: ByteArray, options: RequestOptions): HTTPResponse {
            val all = HeaderCollection()
            authData.headers().forEach(all::add)
            headers?.forEach(all::add)
            options.headers.forEach(all::add)
            return client.send(url, body, options.copy(headers = all))
        }
    }
}
