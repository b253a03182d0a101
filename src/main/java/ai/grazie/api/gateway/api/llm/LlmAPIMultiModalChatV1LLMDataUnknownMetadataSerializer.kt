// ObjectSerializer is internal to kotlinx.serialization
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

/**
 * Provides the object serializer for the UnknownMetadata singleton, plugged into the V1 multimodal
 * chat LLMData serializer.
 */
internal object LlmAPIMultiModalChatV1LLMDataUnknownMetadataSerializer : Function0<KSerializer<LlmAPI.MultiModalChat.V1.LLMData.UnknownMetadata>> {
    /**
     * Its serial name UnknownMetadata is the discriminator value for this subtype, and a
     * successful decode returns the one shared instance.
     */
    override fun invoke(): KSerializer<LlmAPI.MultiModalChat.V1.LLMData.UnknownMetadata> = ObjectSerializer<LlmAPI.MultiModalChat.V1.LLMData.UnknownMetadata>(
        serialName = "UnknownMetadata",
        objectInstance = LlmAPI.MultiModalChat.V1.LLMData.UnknownMetadata,
    )
}
