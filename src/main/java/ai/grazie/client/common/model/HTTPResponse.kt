package ai.grazie.client.common.model

import ai.grazie.model.cloud.HeaderCollection

/** A reply as received, whatever its status. */
class HTTPResponse(val statusCode: Int, val headers: HeaderCollection, val content: String)
