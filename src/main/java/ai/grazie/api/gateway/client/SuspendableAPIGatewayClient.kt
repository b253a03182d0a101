/*
 * Talks to the API gateway over one SuspendableHTTPClient. Every call goes through post, which
 * builds the URL from serverUrl, the lower-cased auth type and "/v5/", and throws on any status it
 * does not accept. The LLM, Tasks and Agents inner objects share the outer json, logger and
 * timeout. Streamed endpoints go through events, which reads the whole reply before a Flow is
 * returned. So the request is sent, and can fail, when chat or execute is called, not when the
 * flow is collected.
 */
package ai.grazie.api.gateway.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.logging.AnnotationLogger
import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.QueryParameterCollection
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.HttpExceptionBase
import ai.grazie.api.gateway.api.llm.LlmAPI
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.credits.Credits
import ai.grazie.model.llm.credits.Tokens
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.TaskStreamData
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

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
    /**
     * Each inner object is created once per client, so the accessors below return the same
     * instance every time.
     */
    private val llm = LLM()
    private val tasks = Tasks()
    private val agents = Agents()

    fun llm(): LLM = llm

    fun tasks(): SuspendableTasksService = tasks

    fun agents(): Agents = agents

    inner class LLM {
        /** What the gateway charges [profile] for [tokens]. */
        suspend fun creditsV1(profile: LLMProfileID, tokens: Tokens): Credits {
            // The request is a JSON object with profile set to profile.id and tokens set to the
            // Tokens value. The reply body is parsed directly as Credits.
            val response = post("llm/credits/v1", json.string(CreditsRequest.serializer(), CreditsRequest(profile.id, tokens)))
            return json.parse(Credits.serializer(), response.content)
        }

        /**
         * Continues [chat] with [profile]. The reply streams as "data: " lines of
         * LlmAPI.Chat.Stream.V7.LLMData ending with "data: end"; text and function-call chunks are
         * passed on, metadata is dropped.
         */
        suspend fun chat(profile: LLMProfileID, chat: LLMChat, parameters: Attributes): Flow<LLMStreamData> {
            val request = buildJsonObject {
                put("profile", profile.id)
                putJsonObject("chat") {
                    putJsonArray("messages") {
                        for (message in chat.messages) addJsonObject {
                            // Sends the role enum's name in lower case, so a role named User
                            // becomes "user".
                            put("role", message.role.name.lowercase())
                            put("content", message.content)
                            if (message is LLMChatFunctionMessage) put("name", message.name)
                            // The smart cast lets message.functionCall be read as non-null inside
                            // the block. Assistant messages without a call get no functionCall key
                            // at all.
                            if (message is LLMChatAssistantMessage && message.functionCall != null) putJsonObject("functionCall") {
                                put("name", message.functionCall.functionName)
                                put("content", message.functionCall.content)
                            }
                        }
                    }
                }
                // Each attribute keeps its JSON type. A Json value is parsed into a JsonElement,
                // so it is embedded as structure, not as a quoted string.
                putJsonObject("parameters") {
                    for ((name, value) in parameters.values) when (value) {
                        is Attributes.Value.Text -> put(name, value.value)
                        is Attributes.Value.Json -> put(name, json.parseJsonElement(value.value))
                        is Attributes.Value.Long -> put(name, JsonPrimitive(value.value))
                        is Attributes.Value.Double -> put(name, JsonPrimitive(value.value))
                    }
                }
            }
            // This runs before the flow is built, so the HTTP call happens, and HttpExceptionBase
            // is thrown, during chat() itself. The returned flow only replays the payloads already
            // read.
            val events = events("llm/chat/stream/v7", request.toString())
            return flow {
                for (data in events) {
                    // Each payload is decoded as chat V7 data. QuotaMetadata, FinishMetadata and
                    // UnknownMetadata fall through to else and are dropped.
                    when (val chunk = json.parse(LlmAPI.Chat.Stream.V7.LLMData.serializer(), data)) {
                        is LlmAPI.Chat.Stream.V7.LLMData.Content -> emit(LLMStreamText(chunk.content))
                        is LlmAPI.Chat.Stream.V7.LLMData.FunctionCall -> emit(LLMStreamFunctionCall(chunk.name, chunk.content))
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Runs tasks: POSTs the call's parameters to "task/stream/v4/<task id>"; the answer streams as
     * "data: " lines of {"type": "Content", "content": …} ending with "data: end".
     */
    inner class Tasks : SuspendableTasksService {
        /**
         * Uses the same eager pattern as chat: the task reply is fully read before the flow is
         * returned.
         */
        override suspend fun execute(call: TaskCall): Flow<TaskStreamData> {
            val events = events("task/stream/v4/" + call.task.id, buildJsonObject { put("parameters", call.parameters.data) }.toString())
            return flow {
                for (data in events) {
                    // jsonObject throws IllegalArgumentException if a payload is not a JSON
                    // object. A chunk with no type, or any type other than Content, is skipped.
                    // getValue throws NoSuchElementException when a Content chunk lacks content.
                    val chunk = json.parseJsonElement(data).jsonObject
                    if (chunk["type"]?.jsonPrimitive?.content == "Content") emit(TaskStreamData(chunk.getValue("content").jsonPrimitive.content))
                }
            }
        }
    }

    inner class Agents {
        /** POSTs [body] to the agent [agent] at "agents/v1/<agent>"; its JSON answer, or null when it has none (204). */
        suspend fun request(agent: String, body: String): String? {
            // Accepts 200 and 204. Any other status makes post throw instead of returning.
            val response = post("agents/v1/$agent", body, accepted = setOf(200, 204))
            return if (response.statusCode == 204) null else response.content
        }
    }

    /** POSTs [body] to [path] under "<auth type>/v5/"; a reply with a status not [accepted] is logged and thrown. */
    private suspend fun post(path: String, body: String, accepted: Set<Int> = setOf(200)): HTTPResponse {
        // Plain concatenation, so serverUrl must end in "/". With AuthType.User and
        // "llm/credits/v1" the URL is serverUrl followed by "user/v5/llm/credits/v1". Paths with
        // their own version, such as "task/stream/v4/…", still sit under "/v5/".
        val url = serverUrl + authType.name.lowercase() + "/v5/" + path
        // No headers and no query parameters are sent. The client's timeout is passed through as
        // is and may be null.
        val options = RequestOptions(HeaderCollection.empty(), QueryParameterCollection.empty(), timeoutMillis)
        // toByteArray with no argument encodes the body as UTF-8.
        val response = httpClient.send(url, body.toByteArray(), options)
        // The response body becomes the exception's message, and the status and headers are kept
        // on the exception as well.
        if (response.statusCode !in accepted) {
            logger.warn("Request to $url failed with status ${response.statusCode}")
            throw HttpExceptionBase(response.content, null, response.statusCode, response.headers)
        }
        return response
    }

    /** The payloads of the "data: " lines of a streamed reply, up to "data: end". */
    private suspend fun events(path: String, body: String): List<String> {
        // A reply "data: a\n\ndata: end\ndata: b" yields ["a"]. The blank line does not start with
        // "data:", "end" stops the sequence, and "b" after it is ignored. Payloads that are empty
        // after trimming are dropped. Without an "end" line, every data payload is returned.
        return post(path, body).content.lineSequence()
            .filter { it.startsWith("data:") }
            .map { it.removePrefix("data:").trim() }
            .filter { it.isNotEmpty() }
            .takeWhile { it != "end" }
            .toList()
    }

    /**
     * Serialized with the field names profile and tokens, which form the whole credits request
     * body.
     */
    @Serializable
    private data class CreditsRequest(val profile: String, val tokens: Tokens)
}
