/*
 * Checks OpenAIDefinitions and OpenAIPricing. It covers media limits and supported parameters per
 * model, the reproduce option that rewrites attributes, role and parameter validation, and
 * per-token prices in dollars and credits. Parameter validation takes a profile argument, and
 * every call in the class passes the same AlibabaLLMProfile entry.
 */
package ai.grazie.llm.provider.openai

import ai.grazie.llm.provider.alibaba.profile.AlibabaLLMProfile
import ai.grazie.llm.provider.openai.profile.OpenAIPricing
import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.model.cloud.ContentType
import ai.grazie.model.cloud.exceptions.HttpExceptionBase
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.credits.Credits
import ai.grazie.model.llm.parameters.LLMConfigurationOptions
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.money.Dollar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import java.math.BigDecimal

class OpenAIProfileTest {
    private val profile = AlibabaLLMProfile.Chat.QwenMax

    @Test
    fun definitions() {
        val gpt4o = OpenAIDefinitions.GPT4o
        val multimodal = gpt4o.multimodalChatDefinition
        // 20 × 1024 × 1024 = 20971520 bytes, written with a Long so the product has that type.
        assertEquals(20L * 1024 * 1024, multimodal.mediaDataDefinition.maxSize)
        assertTrue(ContentType.Image.WebP in multimodal.mediaDataDefinition.supportedTypes)
        // The multimodal definition leaves out function calling, while the plain chat definition
        // of the same model supports predicted output.
        assertFalse(LLMParameters.functions in multimodal.parameterDefinition.supportedParameters)
        assertTrue(LLMParameters.predictedOutput in gpt4o.chatDefinition.parameterDefinition.supportedParameters)
        // Identity, not equality: the embedding model reuses the shared chat definition object.
        assertTrue(OpenAIDefinitions.Text3Embedding.chatDefinition === OpenAIDefinitions.chatDefinition)

        // getValue throws when the key is missing, so this line also asserts that reproduce is
        // defined; the option is a function over attributes.
        val reproduce = OpenAIDefinitions.GPT4Turbo.chatDefinition.options.getValue(LLMConfigurationOptions.reproduce)
        val reproduced = reproduce(Attributes().put(LLMParameters.temperature, Attributes.Value.Double(0.7)))
        assertEquals(Attributes.Value.Long(0), reproduced[LLMParameters.seed])
        // Applied to temperature 0.7, reproduce yields seed 0 and temperature 0.0.
        assertEquals(Attributes.Value.Double(0.0), reproduced[LLMParameters.temperature])

        val o1 = OpenAIDefinitions.O1.chatDefinition
        // A lone function message is rejected for O1.
        assertThrows<HttpExceptionBase> { o1.roleDefinition.validateMessages("o1", arrayOf<LLMChatMessage>(LLMChatFunctionMessage("f", "1"))) }
        assertFalse(LLMChatRole.System in OpenAIDefinitions.O1Mini.chatDefinition.roleDefinition.supportedRoles)
        val temperature = Attributes().put(LLMParameters.temperature, Attributes.Value.Double(1.5))
        // Temperature 1.5 is refused by O1 but allowed for GPT-4o, which in turn refuses 2.5.
        assertThrows<HttpExceptionBase> { o1.parameterDefinition.validateParameters("o1", temperature, profile) }
        assertDoesNotThrow { gpt4o.chatDefinition.parameterDefinition.validateParameters("gpt-4o", temperature, profile) }
        val tooHot = Attributes().put(LLMParameters.temperature, Attributes.Value.Double(2.5))
        assertThrows<HttpExceptionBase> { gpt4o.chatDefinition.parameterDefinition.validateParameters("gpt-4o", tooHot, profile) }
        val dimension = Attributes().put(LLMParameters.dimension, Attributes.Value.Long(0))
        // A dimension of 0 is refused by the embedding definition.
        assertThrows<HttpExceptionBase> { OpenAIDefinitions.Text3Embedding.embeddingDefinition.parameterDefinition.validateParameters("te3", dimension, profile) }
    }

    @Test
    fun pricing() {
        val gpt4 = OpenAIPricing.money(OpenAIProfileIDs.Chat.GPT4)!!
        // The price is per token, so 1000 input tokens cost 0.03; compareTo is used because
        // BigDecimal equals also compares scale.
        assertEquals(0, BigDecimal("0.03").compareTo(gpt4.inputTokenPrice.amount * BigDecimal(1000)))
        assertEquals(Dollar.ZERO, OpenAIPricing.money(OpenAIProfileIDs.Embedding.Large)!!.outputTokenPrice)
        // The two mini models have equal price entries, compared by value.
        assertEquals(OpenAIPricing.money(OpenAIProfileIDs.Chat.O3Mini), OpenAIPricing.money(OpenAIProfileIDs.Chat.O1Mini))
        // Credits per GPT4 output token are 0.00006.
        assertEquals(Credits(0.000_06), OpenAIPricing.credits(OpenAIProfileIDs.Chat.GPT4)!!.outputTokenPrice)
        assertNull(OpenAIPricing.money(LLMProfileID("openai-none")))
    }
}
