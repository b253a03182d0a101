/*
 * Supplies, through invoke, a polymorphic serializer for the sealed V6 chat stream LLMData, which
 * adds QuotaMetadata to the Content and FunctionCall subtypes.
 */
package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object LlmAPIChatStreamV6LLMDataSerializers : Function0<KSerializer<LlmAPI.Chat.Stream.V6.LLMData>> {
    /**
     * The class at each index of subclasses is served by the serializer at the same index.
     * SealedClassSerializer rejects arrays of different length and two subtypes that share a
     * serial name.
     */
    override fun invoke(): KSerializer<LlmAPI.Chat.Stream.V6.LLMData> = SealedClassSerializer<LlmAPI.Chat.Stream.V6.LLMData>(
        serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Chat.Stream.V6.LLMData",
        baseClass = LlmAPI.Chat.Stream.V6.LLMData::class,
        subclasses = arrayOf(
            LlmAPI.Chat.Stream.V6.LLMData.Content::class,
            LlmAPI.Chat.Stream.V6.LLMData.FunctionCall::class,
            LlmAPI.Chat.Stream.V6.LLMData.QuotaMetadata::class,
        ),
        subclassSerializers = arrayOf(
            LlmAPI.Chat.Stream.V6.LLMData.Content.serializer(),
            LlmAPI.Chat.Stream.V6.LLMData.FunctionCall.serializer(),
            LlmAPI.Chat.Stream.V6.LLMData.QuotaMetadata.serializer(),
        ),
    )
}
