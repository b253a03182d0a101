/*
 * Round-trips the LLMData types of several LlmAPI stream versions through kotlinx JSON. Each
 * subtype is written as an object whose 'type' field names the subtype, followed by its own
 * fields, and decoding gives equal values back. Object subtypes such as UnknownMetadata decode to
 * the single instance itself, which assertSame checks.
 */
package ai.grazie.api.gateway

import ai.grazie.api.gateway.api.llm.LlmAPI
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class LlmAPISerializersTest {
    @Test
    fun roundTripsStreamData() {
        // A list serializer lets different subtypes share one JSON array, with each element
        // carrying its own 'type'.
        val chat = ListSerializer(LlmAPI.Chat.Stream.V7.LLMData.serializer())
        val data = listOf(
            LlmAPI.Chat.Stream.V7.LLMData.Content("Hi"),
            LlmAPI.Chat.Stream.V7.LLMData.FunctionCall("f", "{}"),
            LlmAPI.Chat.Stream.V7.LLMData.QuotaMetadata(1.5),
            LlmAPI.Chat.Stream.V7.LLMData.FinishMetadata("stop"),
            LlmAPI.Chat.Stream.V7.LLMData.UnknownMetadata,
        )
        val text = Json.encodeToString(chat, data)
        assertEquals(
            """[{"type":"Content","content":"Hi"},{"type":"FunctionCall","name":"f","content":"{}"},""" +
                """{"type":"QuotaMetadata","spent":1.5},{"type":"FinishMetadata","reason":"stop"},{"type":"UnknownMetadata"}]""",
            text,
        )
        assertEquals(data, Json.decodeFromString(chat, text))

        val complete = LlmAPI.Complete.Stream.V7.LLMData.serializer()
        assertSame(LlmAPI.Complete.Stream.V7.LLMData.UnknownMetadata, Json.decodeFromString(complete, """{"type":"UnknownMetadata"}"""))
        val multimodal = LlmAPI.MultiModalChat.V1.LLMData.serializer()
        assertSame(LlmAPI.MultiModalChat.V1.LLMData.UnknownMetadata, Json.decodeFromString(multimodal, """{"type":"UnknownMetadata"}"""))
        // In V5 the function name may be null, and an explicit JSON null decodes into it.
        assertEquals(
            LlmAPI.Chat.Stream.V5.LLMData.FunctionCall(null, "x"),
            Json.decodeFromString(LlmAPI.Chat.Stream.V5.LLMData.serializer(), """{"type":"FunctionCall","name":null,"content":"x"}"""),
        )
        val v6 = LlmAPI.Complete.Stream.V6.LLMData.QuotaMetadata(2.0)
        // Encodes and then decodes the V6 value, which must come back equal.
        assertEquals(v6, Json.decodeFromString(LlmAPI.Complete.Stream.V6.LLMData.serializer(), Json.encodeToString(LlmAPI.Complete.Stream.V6.LLMData.serializer(), v6)))
        assertEquals(
            LlmAPI.Chat.Stream.V6.LLMData.Content("a"),
            Json.decodeFromString(LlmAPI.Chat.Stream.V6.LLMData.serializer(), """{"type":"Content","content":"a"}"""),
        )
    }
}
