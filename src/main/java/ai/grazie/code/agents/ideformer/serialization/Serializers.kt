/*
 * Builds the shared JSON setup for agent messages. A serializers module registers contextual
 * serializers for agent and LLM configs, and registers the INIT message as an
 * EnvironmentToAgentMessage subtype; the Json instance then applies that module.
 */
package ai.grazie.code.agents.ideformer.serialization

import ai.grazie.code.agents.core.model.message.EnvironmentToAgentMessage
import ai.grazie.code.agents.ideformer.model.agent.configs.IdeFormerAgentConfig
import ai.grazie.code.agents.ideformer.model.llm.LLMConfig
import ai.grazie.code.agents.ideformer.model.message.IdeFormerEnvironmentToAgentInitializeMessage
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.modules.SerializersModule

val module = SerializersModule {
    contextual(IdeFormerAgentConfig::class, AgentConfigSerializer)
    contextual(LLMConfig::class, LLMConfigSerializer)
    // Without this registration, decoding an EnvironmentToAgentMessage cannot resolve the INIT
    // type name.
    polymorphic(
        EnvironmentToAgentMessage::class,
        IdeFormerEnvironmentToAgentInitializeMessage::class,
        IdeFormerEnvironmentToAgentInitializeMessage.serializer(),
    )
}

val IdeFormerJsonConfig = Json {
    encodeDefaults = true
    // Null properties are left out when encoding.
    explicitNulls = false
    ignoreUnknownKeys = true
    serializersModule = module

    // Property names map to snake_case, so sessionUuid becomes session_uuid.
    @OptIn(ExperimentalSerializationApi::class)
    namingStrategy = JsonNamingStrategy.SnakeCase
}
