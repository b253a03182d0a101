/*
 * Checks how IdeFormerJsonConfig writes an INIT message and reads back an agent config through
 * AgentConfigSerializer.
 */
package ai.grazie.code.agents.ideformer

import ai.grazie.code.agents.core.model.message.EnvironmentToAgentMessage
import ai.grazie.code.agents.ideformer.connection.auth.ProxyConfiguration
import ai.grazie.code.agents.ideformer.model.OpenAIAPIKey
import ai.grazie.code.agents.ideformer.model.agent.configs.IdeFormerAgentConfig
import ai.grazie.code.agents.ideformer.model.agent.configs.simple_v2.DefaultSimpleAgentV2Config
import ai.grazie.code.agents.ideformer.model.llm.OpenAILLMConfig
import ai.grazie.code.agents.ideformer.model.message.IdeFormerEnvironmentInitializeMessageContent
import ai.grazie.code.agents.ideformer.model.message.IdeFormerEnvironmentToAgentInitializeMessage
import ai.grazie.code.agents.ideformer.serialization.AgentConfigSerializer
import ai.grazie.code.agents.ideformer.serialization.IdeFormerJsonConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IdeFormerJsonConfigTest {
    @Test
    fun initMessageIsWrittenInSnakeCaseWithTheConfigUntagged() {
        val llmConfig = OpenAILLMConfig(OpenAIAPIKey("key"), maxTokens = 100)
        // Set after construction; the expected JSON shows it written first inside llm_config.
        llmConfig.proxyConfiguration = ProxyConfiguration.DirectProxy
        val config: IdeFormerAgentConfig = DefaultSimpleAgentV2Config(llmConfig)
        val init: EnvironmentToAgentMessage = IdeFormerEnvironmentToAgentInitializeMessage(IdeFormerEnvironmentInitializeMessageContent("a1", "task", config))

        // Keys must be snake_case, the config object must carry no type field, and defaults the
        // test never sets, such as model, temperature, max_retries and the simple_config limits,
        // must appear in the output.
        assertEquals(
            """{"type":"INIT","content":{"agent_id":"a1","message":"task","config":{"llm_config":{"proxy_configuration":"DirectProxy",""" +
                """"api_key":"key","model":"gpt-4o-mini","temperature":0.0,"max_retries":2,"max_tokens":100,"tool_choice":"auto"},""" +
                """"simple_config":{"max_chat_iterations":50,"max_tool_calling_iterations":50,"early_stopping_method":"FORCE"}}},"session_uuid":""}""",
            IdeFormerJsonConfig.encodeToString(EnvironmentToAgentMessage.serializer(), init),
        )
        // The untagged JSON must decode back through AgentConfigSerializer to an equal config.
        val json = IdeFormerJsonConfig.encodeToString(AgentConfigSerializer, config)
        assertEquals(config, IdeFormerJsonConfig.decodeFromString(AgentConfigSerializer, json))
    }
}
