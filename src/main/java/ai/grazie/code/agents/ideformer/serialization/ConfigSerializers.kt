package ai.grazie.code.agents.ideformer.serialization

import ai.grazie.code.agents.ideformer.model.agent.configs.IdeFormerAgentConfig
import ai.grazie.code.agents.ideformer.model.agent.configs.simple_v2.DefaultSimpleAgentV2Config
import ai.grazie.code.agents.ideformer.model.llm.GrazieLLMConfig
import ai.grazie.code.agents.ideformer.model.llm.LLMConfig
import ai.grazie.code.agents.ideformer.model.llm.OpenAILLMConfig
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Writes an agent config as its own class's fields, with no type tag; reads it back by its fields.
 */
internal object AgentConfigSerializer : JsonContentPolymorphicSerializer<IdeFormerAgentConfig>(IdeFormerAgentConfig::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<IdeFormerAgentConfig> =
        DefaultSimpleAgentV2Config.serializer()
}

/**
 * Writes an LLM config as its own class's fields, with no type tag; an "api_key" field marks an
 * OpenAI config when reading.
 */
internal object LLMConfigSerializer : JsonContentPolymorphicSerializer<LLMConfig>(LLMConfig::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<LLMConfig> =
        if ("api_key" in element.jsonObject) OpenAILLMConfig.serializer() else GrazieLLMConfig.serializer()
}
