/*
 * Covers the provider's LLM profiles from lookup to request checks. Tests look up entries in the
 * AlibabaLLMProfile registry, including its deprecated and experimental entries, and count tokens
 * with the QwenTestData vocabulary. They check the ChatML prompt that AlibabaMessageBuilder builds
 * from tool descriptions and function calls, and the role and parameter rules in
 * AlibabaDefinitions. Each test calls these objects directly; no request leaves the process.
 */
package ai.grazie.llm.provider.alibaba

import ai.grazie.llm.provider.alibaba.profile.AlibabaCompletionTokenCounter
import ai.grazie.llm.provider.alibaba.profile.AlibabaDefinitions
import ai.grazie.llm.provider.alibaba.profile.AlibabaLLMProfile
import ai.grazie.llm.provider.alibaba.profile.AlibabaMessageBuilder
import ai.grazie.model.cloud.exceptions.HttpExceptionBase
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.marker.ExperimentalMarker
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.AlibabaProfileIDs
import ai.grazie.model.llm.profile.DeprecatedLLMProfile
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.nlp.encoder.bpe.QwenTestData
import ai.grazie.utils.attributes.Attributes
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows

class AlibabaProfileTest {
    @Test
    fun profiles() {
        // The registry lists exactly five profiles, and lookup by an unknown ID returns null, as
        // the last check shows.
        assertEquals(5, AlibabaLLMProfile.all.size)
        val max = AlibabaLLMProfile.get(AlibabaProfileIDs.Chat.qwenMax)!!
        assertEquals("qwen-max-2024-09-19", max.providerModelID)
        assertEquals(32768, max.metadata.contextWindowSize)
        // The long-context ID is a deprecated entry whose replaceModel is the same max instance,
        // and it reports the same provider model ID.
        val long = AlibabaLLMProfile.get(AlibabaProfileIDs.Chat.qwenMaxLong)!!
        assertTrue(long.isDeprecated)
        assertSame(max, (long as DeprecatedLLMProfile).replaceModel)
        assertEquals(max.providerModelID, long.providerModelID)
        // Experimental profiles are marked by implementing ExperimentalMarker, checked here with
        // is.
        assertTrue(AlibabaLLMProfile.get(AlibabaProfileIDs.Chat.qwenTurbo) is ExperimentalMarker)
        // The code completion profile has a 5500-token window, much smaller than the 32768 of the
        // max chat profile.
        assertEquals(5500, AlibabaLLMProfile.get(AlibabaProfileIDs.Completion.codeCompletion)!!.metadata.contextWindowSize)
        assertNull(AlibabaLLMProfile.get(LLMProfileID("alibaba-none")))
    }

    @Test
    fun countsTokens() = runBlocking {
        // All counts in this test are in tokens of the QwenTestData vocabulary.
        val counter = AlibabaCompletionTokenCounter.load(QwenTestData)
        val chat = LLMChat(listOf(LLMChatUserMessage("hello hello"), LLMChatAssistantMessage("hello")))
        assertEquals(4, counter.countContextTokens(chat, Attributes()))
        val params = Attributes()
            .put(LLMParameters.Completion.codeContext, Attributes.Value.Text("hello"))
            .put(LLMParameters.Completion.codeFilename, Attributes.Value.Text("help"))
        // prefix 1 + suffix 3 + context 1 + filename 2 (he l p, p unknown)
        assertEquals(7, counter.countCompletionContextTokens("hello", "hello hello", params))
        // With no parameters only the prefix and suffix count, 1 + 1 = 2, which matches the
        // per-part counts of the case above.
        assertEquals(2, counter.countCompletionContextTokens("hello", "hello", null))
        // A single streamed "hello" counts as one generation token.
        assertEquals(1, counter.countGenerationTokens(LLMStreamText("hello")))
    }

    @Test
    fun buildsChatMLWithTools() {
        val chat = LLMChat(listOf(
            LLMChatSystemMessage("Be brief."),
            LLMChatUserMessage("Weather in Paris?"),
            LLMChatAssistantMessage(null, LLMChatAssistantMessage.FunctionCallResponse("weather", """{"city":"Paris"}""")),
            LLMChatFunctionMessage("weather", "sunny"),
        ))
        val functions = """[{"name":"weather","description":"Tells the weather.","parameters":{"type":"object"}}]"""
        // functions is a JSON array string, and each tool in it gets a line in the prompt built
        // from its name, description and parameters.
        val prompt = AlibabaMessageBuilder.buildAlibabaMessage(chat, functions)
        // The system message comes first in <|im_start|>...<|im_end|> form, and the user turn
        // opens with the tool instructions before the question.
        assertTrue(prompt.startsWith("<|im_start|>system\nBe brief.<|im_end|>\n<|im_start|>user\nAnswer the following questions"), prompt)
        assertTrue(prompt.contains("weather: Call this tool to interact with the weather API. What is the weather API useful for? Tells the weather. Parameters: {\"type\":\"object\"}"), prompt)
        assertTrue(prompt.contains("should be one of [weather]"), prompt)
        // The function call and its result are folded into one assistant turn as Thought, Action,
        // Action Input and Observation lines, and the prompt ends with an open assistant turn.
        assertTrue(prompt.endsWith(
            "Question: Weather in Paris?<|im_end|>\n<|im_start|>assistant\nThought: \nAction: weather\nAction Input: {\"city\":\"Paris\"}" +
                "\nObservation: sunny\nThought:<|im_end|>\n<|im_start|>assistant\n"
        ), prompt)
        // Four <|im_start|> and three <|im_end|> markers, as the start and end checks show, give
        // 7.
        assertEquals(7, AlibabaMessageBuilder.countSpecialSymbols(prompt))
        // After removeSpecialSymbols no markers remain.
        assertEquals(0, AlibabaMessageBuilder.countSpecialSymbols(AlibabaMessageBuilder.removeSpecialSymbols(prompt)))
        // A function result with no assistant call before it is rejected with an HTTP exception.
        assertThrows<HttpExceptionBase> {
            AlibabaMessageBuilder.buildAlibabaMessage(LLMChat(listOf(LLMChatUserMessage("Hi"), LLMChatFunctionMessage("f", "x"))), null)
        }
    }

    @Test
    fun validatesMessagesAndParameters() {
        val roles = AlibabaDefinitions.chatDefinition.roleDefinition
        val call = LLMChatAssistantMessage(null, LLMChatAssistantMessage.FunctionCallResponse("f", "{}"))
        val user = LLMChatUserMessage("Hi")
        val result = LLMChatFunctionMessage("f", "1")
        // Messages must run user, assistant call, function result; a result without its call, or a
        // call left without a result, throws.
        assertDoesNotThrow { roles.validateMessages("qwen", arrayOf<LLMChatMessage>(user, call, result)) }
        assertThrows<HttpExceptionBase> { roles.validateMessages("qwen", arrayOf<LLMChatMessage>(user, result)) }
        assertThrows<HttpExceptionBase> { roles.validateMessages("qwen", arrayOf<LLMChatMessage>(user, call)) }

        val params = AlibabaDefinitions.chatDefinition.parameterDefinition
        val profile = AlibabaLLMProfile.Chat.QwenMax
        // check validates one parameter at a time against QwenMax.
        fun check(key: Attributes.Key, value: Attributes.Value) = params.validateParameters("qwen", Attributes().put(key, value), profile)
        // Temperature 0.0 and topP 1.0 pass, while temperature 2.0, topK 101, seed -1 and a JSON
        // responseFormat of {} are each rejected.
        assertDoesNotThrow { check(LLMParameters.temperature, Attributes.Value.Double(0.0)) }
        assertThrows<HttpExceptionBase> { check(LLMParameters.temperature, Attributes.Value.Double(2.0)) }
        assertDoesNotThrow { check(LLMParameters.topP, Attributes.Value.Double(1.0)) }
        assertThrows<HttpExceptionBase> { check(LLMParameters.topK, Attributes.Value.Long(101)) }
        assertThrows<HttpExceptionBase> { check(LLMParameters.seed, Attributes.Value.Long(-1)) }
        assertThrows<HttpExceptionBase> { check(LLMParameters.responseFormat, Attributes.Value.Json("{}")) }
    }
}
