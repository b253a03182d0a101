package ai.grazie.code.agents.ideformer.connection

import ai.grazie.code.agents.core.grazie.GrazieEnvironment
import ai.grazie.code.agents.ideformer.connection.client.IdeFormerApi
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion

/**
 * Where the IdeFormer server listens and how requests to it are made. [grazieEnvironment] and [auth]
 * are handed on to the agent in its LLM config, for the agent's own LLM calls.
 */
public data class IdeFormerClientConfig(
    val connection: IdeFormerClientConnectionConfig,
    val grazieEnvironment: GrazieEnvironment,
    val auth: Auth = Auth(),
    val timeout: Timeout = Timeout(),
    val api: IdeFormerApi = IdeFormerApi.V1,
) {
    public data class Auth(
        val type: AuthType = AuthType.User,
        val version: AuthVersion = AuthVersion.V5,
    )

    /**
     * An agent step may wait on several LLM calls, so requests get minutes, connecting seconds.
     */
    public data class Timeout(
        val connectTimeoutMillis: Long = 10_000,
        val requestTimeoutMillis: Long = 600_000,
        val socketTimeoutMillis: Long = 600_000,
    )
}
