/*
 * Supplies, through invoke, a serializer for the sealed V5 chat stream LLMData that handles the
 * Content and FunctionCall subtypes.
 */
package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object LlmAPIChatStreamV5LLMDataSerializers : Function0<KSerializer<LlmAPI.Chat.Stream.V5.LLMData>> {
    /**
     * Each call builds a new serializer. subclasses and subclassSerializers are paired by index,
     * so both arrays must keep the same order and length.
     */
    override fun invoke(): KSerializer<LlmAPI.Chat.Stream.V5.LLMData> = SealedClassSerializer<LlmAPI.Chat.Stream.V5.LLMData>(
        serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Chat.Stream.V5.LLMData",
        baseClass = LlmAPI.Chat.Stream.V5.LLMData::class,
        subclasses = arrayOf(
            LlmAPI.Chat.Stream.V5.LLMData.Content::class,
            LlmAPI.Chat.Stream.V5.LLMData.FunctionCall::class,
        ),
        subclassSerializers = arrayOf(
            LlmAPI.Chat.Stream.V5.LLMData.Content.serializer(),
            LlmAPI.Chat.Stream.V5.LLMData.FunctionCall.serializer(),
        ),
    )
}
