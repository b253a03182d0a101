/*
 * Defines the versioned call that sends one environment-to-agent message and returns the
 * agent-to-environment reply over a given HttpClient. The interface is sealed, so V1 is the only
 * implementation.
 */
package ai.grazie.code.agents.ideformer.connection.client

import ai.grazie.code.agents.core.model.message.AgentToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentMessage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

public sealed interface IdeFormerApi {

    public suspend fun ideFormerRequest(client: HttpClient, message: EnvironmentToAgentMessage): AgentToEnvironmentMessage

    public object V1 : IdeFormerApi {
        override suspend fun ideFormerRequest(
            client: HttpClient,
            message: EnvironmentToAgentMessage
        ): AgentToEnvironmentMessage {
            // The path is relative, so protocol, host and port come from the client's default
            // request, and JSON encoding needs a content negotiation plugin on it, as
            // ideFormerHttpClient installs.
            return client.post("/v1/ideformer") {
                // A non-2xx status throws instead of being decoded as a reply.
                expectSuccess = true
                contentType(ContentType.Application.Json)
                setBody(message)
            }.body()
        }
    }
}
