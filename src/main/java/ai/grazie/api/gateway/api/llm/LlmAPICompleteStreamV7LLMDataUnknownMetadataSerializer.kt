// ObjectSerializer is internal to kotlinx.serialization
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

/**
 * Provides the object serializer for the UnknownMetadata singleton, plugged into the V7 completion
 * stream LLMData serializer.
 */
internal object LlmAPICompleteStreamV7LLMDataUnknownMetadataSerializer : Function0<KSerializer<LlmAPI.Complete.Stream.V7.LLMData.UnknownMetadata>> {
    /**
     * Its serial name UnknownMetadata is the discriminator value for this subtype, and a
     * successful decode returns the one shared instance.
     */
    override fun invoke(): KSerializer<LlmAPI.Complete.Stream.V7.LLMData.UnknownMetadata> = ObjectSerializer<LlmAPI.Complete.Stream.V7.LLMData.UnknownMetadata>(
        serialName = "UnknownMetadata",
        objectInstance = LlmAPI.Complete.Stream.V7.LLMData.UnknownMetadata,
    )
}
