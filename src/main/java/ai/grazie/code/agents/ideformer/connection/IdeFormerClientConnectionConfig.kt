package ai.grazie.code.agents.ideformer.connection

import io.ktor.http.URLProtocol

/**
 * Address of an IdeFormer server. When [localAuthTokenProvider] is set, every request carries the
 * token it returns as Basic authorization.
 */
public data class IdeFormerClientConnectionConfig(
    val protocol: URLProtocol,
    val host: String,
    val port: Int,
    val localAuthTokenProvider: (suspend () -> String?)? = null,
)
