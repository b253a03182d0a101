/*
 * Supplies a serializer for the sealed V1 multimodal chat LLMData with the Content,
 * FinishMetadata, QuotaMetadata and UnknownMetadata subtypes, the same set as the V7 completion
 * stream.
 */
package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object LlmAPIMultiModalChatV1LLMDataSerializers : Function0<KSerializer<LlmAPI.MultiModalChat.V1.LLMData>> {
    /**
     * Serializers line up with subclasses by index. UnknownMetadata uses the hand-written
     * provider, so its discriminator is the short name UnknownMetadata.
     */
    override fun invoke(): KSerializer<LlmAPI.MultiModalChat.V1.LLMData> = SealedClassSerializer<LlmAPI.MultiModalChat.V1.LLMData>(
        serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.MultiModalChat.V1.LLMData",
        baseClass = LlmAPI.MultiModalChat.V1.LLMData::class,
        subclasses = arrayOf(
            LlmAPI.MultiModalChat.V1.LLMData.Content::class,
            LlmAPI.MultiModalChat.V1.LLMData.FinishMetadata::class,
            LlmAPI.MultiModalChat.V1.LLMData.QuotaMetadata::class,
            LlmAPI.MultiModalChat.V1.LLMData.UnknownMetadata::class,
        ),
        subclassSerializers = arrayOf(
            LlmAPI.MultiModalChat.V1.LLMData.Content.serializer(),
            LlmAPI.MultiModalChat.V1.LLMData.FinishMetadata.serializer(),
            LlmAPI.MultiModalChat.V1.LLMData.QuotaMetadata.serializer(),
            LlmAPIMultiModalChatV1LLMDataUnknownMetadataSerializer(),
        ),
    )
}
