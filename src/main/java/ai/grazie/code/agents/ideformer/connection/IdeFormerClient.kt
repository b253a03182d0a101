/*
 * Sends environment messages to a remote agent over HTTP and returns the agent's reply. Both
 * public methods go through config.api.ideFormerRequest with the same wrapped client.
 * Initialization must use the IdeFormer-specific initialize message, whose LLM settings are filled
 * in from the auth provider and client config before it is sent.
 */
package ai.grazie.code.agents.ideformer.connection

import ai.grazie.code.agents.core.model.message.AgentToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentMessage
import ai.grazie.code.agents.ideformer.connection.auth.AuthConfigurationProvider
import ai.grazie.code.agents.ideformer.connection.client.ideFormerHttpClient
import ai.grazie.code.agents.ideformer.model.message.IdeFormerEnvironmentToAgentInitializeMessage
import ai.grazie.code.agents.ideformer.serialization.IdeFormerClientFakeSerializer
import io.ktor.client.HttpClient
import io.ktor.util.toMap
import kotlinx.serialization.Serializable

@Serializable(with = IdeFormerClientFakeSerializer::class)
public class IdeFormerClient(
    internal val config: IdeFormerClientConfig,
    internal val authSettingsProvider: AuthConfigurationProvider,
    baseClient: HttpClient = HttpClient(engineFactoryProvider()),
) {
    /**
     * Built once from config around baseClient, and both request methods use this wrapper rather
     * than baseClient directly.
     */
    internal val client: HttpClient = ideFormerHttpClient(config, baseClient)

    public suspend fun sendToAgent(message: EnvironmentToAgentMessage): AgentToEnvironmentMessage {
        return config.api.ideFormerRequest(client, message)
    }

    public suspend fun initializeAgent(init: EnvironmentInitializeToAgentMessage): AgentToEnvironmentMessage {
        // Throws IllegalStateException for any other subtype; passing the check smart-casts init
        // so that init.content is reachable below.
        check(init is IdeFormerEnvironmentToAgentInitializeMessage) {
            "IdeFormerEnvironmentInitialize was only expected but was ${init::class.simpleName}"
        }

        // Mutates the caller's message in place before sending, so the agent gets fresh auth
        // headers from the provider on every call; toMap turns Headers into a
        // name-to-list-of-values map.
        init.content.config.llmConfig.apply {
            headers = authSettingsProvider.getAuthHeaders().toMap()
            proxyConfiguration = authSettingsProvider.getProxyConfiguration()
            grazieEnvironment = config.grazieEnvironment
            clientAuthType = config.auth.type
            clientAuthVersion = config.auth.version
        }

        return config.api.ideFormerRequest(client, init)
    }
}
