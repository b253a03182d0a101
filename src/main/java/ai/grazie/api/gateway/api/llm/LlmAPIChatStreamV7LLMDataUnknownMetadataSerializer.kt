// ObjectSerializer is internal to kotlinx.serialization
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

/**
 * Provides the serializer for the UnknownMetadata singleton, used as the last entry in the V7 chat
 * stream LLMData serializer.
 */
internal object LlmAPIChatStreamV7LLMDataUnknownMetadataSerializer : Function0<KSerializer<LlmAPI.Chat.Stream.V7.LLMData.UnknownMetadata>> {
    /**
     * A successful decode returns this one shared instance, written under the serial name
     * UnknownMetadata.
     */
    override fun invoke(): KSerializer<LlmAPI.Chat.Stream.V7.LLMData.UnknownMetadata> = ObjectSerializer<LlmAPI.Chat.Stream.V7.LLMData.UnknownMetadata>(
        serialName = "UnknownMetadata",
        objectInstance = LlmAPI.Chat.Stream.V7.LLMData.UnknownMetadata,
    )
}
