/*
 * Tests the tool-calling wrapper around a chat service. LLMChatServiceWithTools adds the tools'
 * function descriptions to the request and collects a streamed function call from the model. It
 * runs the matching tool, appends the call and its result to the chat, sends it again and streams
 * the model's final answer. A fake Model records every request and answers by the last message, so
 * both round trips can be inspected. The last test checks LLMFunctionTool: building a schema from
 * typed arguments, validating values and evaluating them.
 */
package ai.grazie.llm.tools

import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatRequest
import ai.grazie.model.llm.chat.v5.LLMChatService
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.schema.WithSerializableSchema
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LLMChatServiceWithToolsTest {
    @Serializable
    data class Sum(val a: Int, val b: Int)

    /**
     * Uses the deprecated LLMTool API with a hand-written schema; process gets the decoded Sum and
     * returns the text sent back as the function result.
     */
    @Suppress("DEPRECATION")
    private object Add : LLMTool<Sum>("add", "Adds two numbers.", object : WithSerializableSchema<Sum> {
        override val schema = Json.parseToJsonElement("""{"type":"object"}""").jsonObject
        override val serializable: KSerializer<Sum> = Sum.serializer()
    }) {
        override suspend fun process(input: Sum): String = (input.a + input.b).toString()
    }

    /** Answers a chat ending on a user message with a call of "add" in two chunks, else with the function's result. */
    private class Model : LLMChatService {
        /**
         * Kept so the tests can read what the wrapper sent on each round.
         */
        val requests = mutableListOf<LLMChatRequest>()

        override suspend fun chat(request: LLMChatRequest): Flow<LLMStreamData> {
            requests += request
            val last = request.chat.messages.last()
            // The reply depends only on the last message: after a function result it echoes the
            // content; otherwise it calls add in two chunks, the second with a null name, whose
            // joined arguments are {"a": 2, "b": 3}.
            return if (last is LLMChatFunctionMessage) flowOf(LLMStreamText("The sum is "), LLMStreamText(last.content))
            else flowOf(LLMStreamFunctionCall("add", """{"a": 2,"""), LLMStreamFunctionCall(null, """ "b": 3}"""))
        }
    }

    @Test
    fun answersFunctionCallsWithTools(): Unit = runBlocking {
        val model = Model()
        @Suppress("DEPRECATION")
        val service = LLMChatServiceWithTools(model, listOf(Add))
        val request = LLMChatRequest(LLMChat(listOf(LLMChatUserMessage("What is 2 + 3?"))))
        // toList collects the whole stream, so both round trips run before the assertion.
        val reply = service.chat(request).toList()
        // Only the final text reaches the caller; the function-call chunks are not part of the
        // reply.
        assertEquals(listOf(LLMStreamText("The sum is "), LLMStreamText("5")), reply)

        // The first request carries the tool list as a JSON parameter with a single entry named
        // add.
        val functions = (model.requests.first().parameters[LLMParameters.functions] as Attributes.Value.Json).value
        assertEquals("add", Json.parseToJsonElement(functions).jsonArray.single().jsonObject["name"]!!.jsonPrimitive.content)
        // The second request replays the user message, then the joined call, then the result "5"
        // from process.
        assertEquals(
            listOf(
                LLMChatUserMessage("What is 2 + 3?"),
                LLMChatAssistantMessage(null, LLMChatAssistantMessage.FunctionCallResponse("add", """{"a": 2, "b": 3}""")),
                LLMChatFunctionMessage("add", "5"),
            ),
            model.requests[1].chat.messages,
        )
        // A request that already sets functions makes chat itself throw, before any stream is
        // collected; runBlocking is needed because assertThrows takes a plain lambda.
        assertThrows<IllegalArgumentException> {
            runBlocking { service.chat(request.copy(parameters = Attributes().put(LLMParameters.functions, Attributes.Value.Json("[]")))) }
        }
    }

    @Test
    fun callOfAnUnknownToolEndsTheReply(): Unit = runBlocking {
        // No tool answers "add", so the request is not sent again.
        val model = Model()
        val request = LLMChatRequest(LLMChat(listOf(LLMChatUserMessage("What is 2 + 3?"))))
        // With no tools the call to add has no handler, so the collected reply is empty.
        assertEquals(listOf<LLMStreamData>(), LLMChatServiceWithTools(model, emptyList()).chat(request).toList())
        assertEquals(1, model.requests.size)
    }

    private object Weather : LLMFunctionTool() {
        /**
         * city is required, days becomes optional through nullable, and unit only accepts the
         * TempUnit entries.
         */
        val city = LLMToolArgument.string("city", "The city.")
        val days = LLMToolArgument.int("days", "Days ahead.").nullable
        val unit = LLMToolArgument.enum("unit", "The unit.", TempUnit.serializer(), TempUnit.entries)

        @Serializable
        enum class TempUnit { C, F }

        override val name = "weather"
        override val description = "Tells the weather."
        /**
         * The schema is built from the argument list, which decides both the properties and the
         * required list.
         */
        override fun schema(): JsonObject = schema(city, days, unit)

        /**
         * Validation only needs city: a missing city gives a failed Result, and map { } drops the
         * value on success.
         */
        override suspend fun validate(values: JsonObject): Result<Unit> = runCatching { city.get(values).getOrThrow() }.map { }

        /**
         * days falls back to 0 when absent.
         */
        override suspend fun doEval(values: JsonObject): Result<TasksChatMessage> = Result.success(
            TasksChatMessage(LLMChatRole.Function, "${city.get(values).getOrThrow()} in ${days.get(values).getOrNull() ?: 0} days, ${unit.get(values).getOrThrow()}")
        )
    }

    @Test
    fun functionToolSchemaAndEval() = runBlocking {
        val schema = Weather.schema()
        // required lists city and unit in argument order and leaves out the nullable days.
        assertEquals(listOf("city", "unit"), schema["required"]!!.jsonArray.map { it.jsonPrimitive.content })
        val properties = schema["properties"]!!.jsonObject
        // An int argument gets the JSON schema type "integer".
        assertEquals("integer", properties["days"]!!.jsonObject["type"]!!.jsonPrimitive.content)
        // The enum's allowed values are the names of the TempUnit entries.
        assertEquals(setOf("C", "F"), properties["unit"]!!.jsonObject["enum"]!!.jsonArray.map { it.jsonPrimitive.content }.toSet())
        assertEquals("weather", Weather.llmFunction().name)
        assertTrue(Weather.emptySchema()["required"]!!.jsonArray.isEmpty())

        val args = Json.parseToJsonElement("""{"city":"Paris","unit":"F"}""").jsonObject
        // The arguments have no days key, so the message reads 0 days.
        assertEquals("Paris in 0 days, F", Weather.eval(args).getOrThrow().content)
        // An empty object, with no city, makes eval return a failed Result instead of throwing.
        assertTrue(Weather.eval(JsonObject(emptyMap())).isFailure)
    }
}
