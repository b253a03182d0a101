package ai.grazie.client.common.model

import ai.grazie.model.cloud.HeaderCollection

/** Per-request additions: headers, query parameters and, when not null, a request timeout. */
data class RequestOptions(
    val headers: HeaderCollection,
    val parameters: QueryParameterCollection,
    val timeoutMillis: Long?
)
