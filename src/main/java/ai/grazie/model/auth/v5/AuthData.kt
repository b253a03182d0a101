package ai.grazie.model.auth.v5

import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.cloud.HeaderCollection

/**
 * Credentials of a v5 gateway call. Only [token] is required; every other value that is set goes
 * out in its own header.
 */
data class AuthData(
    val token: String,
    val originalUserToken: String?,
    val originalServiceToken: String?,
    val originalApplicationToken: String?,
    val grazieAgent: GrazieAgent?,
    val traceId: String?,
    val clientVersion: String?,
    val userId: String?
) {
    fun headers(): HeaderCollection {
        val headers = HeaderCollection()
        headers.add("Grazie-Authenticate-JWT", token)
        originalUserToken?.let { headers.add("Grazie-Original-User-JWT", it) }
        originalServiceToken?.let { headers.add("Grazie-Original-Service-JWT", it) }
        originalApplicationToken?.let { headers.add("Grazie-Original-Application-JWT", it) }
        grazieAgent?.let { headers.add("Grazie-Agent", it.json()) }
        traceId?.let { headers.add("Grazie-Trace-Id", it) }
        clientVersion?.let { headers.add("Grazie-Client-Version", it) }
        userId?.let { headers.add("Grazie-User-Id", it) }
        return headers
    }
}
