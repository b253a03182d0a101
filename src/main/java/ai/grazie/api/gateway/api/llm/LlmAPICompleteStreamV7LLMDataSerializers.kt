/*
 * Supplies a serializer for the sealed V7 completion stream LLMData, handling Content,
 * FinishMetadata, QuotaMetadata and UnknownMetadata. Unlike the V7 chat variant, it has no
 * FunctionCall subtype.
 */
package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object LlmAPICompleteStreamV7LLMDataSerializers : Function0<KSerializer<LlmAPI.Complete.Stream.V7.LLMData>> {
    /**
     * The fourth serializer is taken by invoking
     * LlmAPICompleteStreamV7LLMDataUnknownMetadataSerializer rather than a generated serializer(),
     * so that subtype is tagged with the serial name UnknownMetadata.
     */
    override fun invoke(): KSerializer<LlmAPI.Complete.Stream.V7.LLMData> = SealedClassSerializer<LlmAPI.Complete.Stream.V7.LLMData>(
        serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Complete.Stream.V7.LLMData",
        baseClass = LlmAPI.Complete.Stream.V7.LLMData::class,
        subclasses = arrayOf(
            LlmAPI.Complete.Stream.V7.LLMData.Content::class,
            LlmAPI.Complete.Stream.V7.LLMData.FinishMetadata::class,
            LlmAPI.Complete.Stream.V7.LLMData.QuotaMetadata::class,
            LlmAPI.Complete.Stream.V7.LLMData.UnknownMetadata::class,
        ),
        subclassSerializers = arrayOf(
            LlmAPI.Complete.Stream.V7.LLMData.Content.serializer(),
            LlmAPI.Complete.Stream.V7.LLMData.FinishMetadata.serializer(),
            LlmAPI.Complete.Stream.V7.LLMData.QuotaMetadata.serializer(),
            LlmAPICompleteStreamV7LLMDataUnknownMetadataSerializer(),
        ),
    )
}
