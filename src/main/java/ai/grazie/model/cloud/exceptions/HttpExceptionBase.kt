package ai.grazie.model.cloud.exceptions

import ai.grazie.model.cloud.HeaderCollection

/**
 * A failed gateway call: the status code and the headers of the reply travel with the message.
 */
open class HttpExceptionBase(
    message: String,
    cause: Throwable?,
    val statusCode: Int,
    val headers: HeaderCollection
) : RuntimeException(message, cause)

/** Throws a 400 Bad Request with the given message. */
fun badRequest(message: String): Nothing = throw HttpExceptionBase(message, null, 400, HeaderCollection.empty())

/** Like [require], but the failure is a 400 Bad Request. */
inline fun requireOrBadRequest(value: Boolean, lazyMessage: () -> String) {
    if (!value) badRequest(lazyMessage())
}
