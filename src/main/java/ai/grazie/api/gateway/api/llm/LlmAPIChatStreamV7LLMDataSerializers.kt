/*
 * Supplies a serializer for the sealed V7 chat stream LLMData covering five subtypes: Content,
 * FinishMetadata, FunctionCall, QuotaMetadata and UnknownMetadata. Four of them use their own
 * serializer(), while UnknownMetadata goes through a separate provider object.
 */
package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object LlmAPIChatStreamV7LLMDataSerializers : Function0<KSerializer<LlmAPI.Chat.Stream.V7.LLMData>> {
    /**
     * The last serializer comes from invoking LlmAPIChatStreamV7LLMDataUnknownMetadataSerializer.
     * That builds an object serializer whose serial name, and so its type discriminator, is the
     * short name UnknownMetadata.
     */
    override fun invoke(): KSerializer<LlmAPI.Chat.Stream.V7.LLMData> = SealedClassSerializer<LlmAPI.Chat.Stream.V7.LLMData>(
        serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Chat.Stream.V7.LLMData",
        baseClass = LlmAPI.Chat.Stream.V7.LLMData::class,
        subclasses = arrayOf(
            LlmAPI.Chat.Stream.V7.LLMData.Content::class,
            LlmAPI.Chat.Stream.V7.LLMData.FinishMetadata::class,
            LlmAPI.Chat.Stream.V7.LLMData.FunctionCall::class,
            LlmAPI.Chat.Stream.V7.LLMData.QuotaMetadata::class,
            LlmAPI.Chat.Stream.V7.LLMData.UnknownMetadata::class,
        ),
        subclassSerializers = arrayOf(
            LlmAPI.Chat.Stream.V7.LLMData.Content.serializer(),
            LlmAPI.Chat.Stream.V7.LLMData.FinishMetadata.serializer(),
            LlmAPI.Chat.Stream.V7.LLMData.FunctionCall.serializer(),
            LlmAPI.Chat.Stream.V7.LLMData.QuotaMetadata.serializer(),
            LlmAPIChatStreamV7LLMDataUnknownMetadataSerializer(),
        ),
    )
}
