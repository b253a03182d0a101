package ai.grazie.api.gateway.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.logging.AnnotationLogger
import ai.grazie.client.common.model.QueryParameterCollection
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.HttpExceptionBase
import ai.grazie.model.llm.credits.Credits
import ai.grazie.model.llm.credits.Tokens
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.utils.json.JSON
import kotlinx.serialization.Serializable

/**
 * Client of the API gateway at [serverUrl] (ending in "/"). Every path starts with the lower-case
 * [authType], e.g. "user/v5/llm/...".
 */
class SuspendableAPIGatewayClient(
    val serverUrl: String,
    val httpClient: SuspendableHTTPClient,
    val authType: AuthType,
    private val json: JSON,
    private val logger: AnnotationLogger,
    private val timeoutMillis: Long?
) {
    private val llm = LLM()

    fun llm(): LLM = llm

    inner class LLM {
        /** What the gateway charges [profile] for [tokens]. */
        suspend fun creditsV1(profile: LLMProfileID, tokens: Tokens): Credits {
            val url = serverUrl + authType.name.lowercase() + "/v5/llm/credits/v1"
            val body = json.string(CreditsRequest.serializer(), CreditsRequest(profile.id, tokens)).toByteArray()
            val options = RequestOptions(HeaderCollection.empty(), QueryParameterCollection.empty(), timeoutMillis)
            val response = httpClient.send(url, body, options)
            if (response.statusCode != 200) {
                logger.warn("Credits request failed with status ${response.statusCode}")
                throw HttpExceptionBase(response.content, null, response.statusCode, response.headers)
            }
            return json.parse(Credits.serializer(), response.content)
        }
    }

    @Serializable
    private data class CreditsRequest(val profile: String, val tokens: Tokens)
}
