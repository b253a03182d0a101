/*
 * Supplies, through invoke, a serializer for the sealed V6 completion stream LLMData with two
 * subtypes, Content and QuotaMetadata.
 */
package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object LlmAPICompleteStreamV6LLMDataSerializers : Function0<KSerializer<LlmAPI.Complete.Stream.V6.LLMData>> {
    /**
     * A fresh SealedClassSerializer is made on every call. Keep subclasses and subclassSerializers
     * in the same order, since they are paired by position.
     */
    override fun invoke(): KSerializer<LlmAPI.Complete.Stream.V6.LLMData> = SealedClassSerializer<LlmAPI.Complete.Stream.V6.LLMData>(
        serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Complete.Stream.V6.LLMData",
        baseClass = LlmAPI.Complete.Stream.V6.LLMData::class,
        subclasses = arrayOf(
            LlmAPI.Complete.Stream.V6.LLMData.Content::class,
            LlmAPI.Complete.Stream.V6.LLMData.QuotaMetadata::class,
        ),
        subclassSerializers = arrayOf(
            LlmAPI.Complete.Stream.V6.LLMData.Content.serializer(),
            LlmAPI.Complete.Stream.V6.LLMData.QuotaMetadata.serializer(),
        ),
    )
}
