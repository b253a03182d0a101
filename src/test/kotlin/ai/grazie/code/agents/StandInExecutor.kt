package ai.grazie.code.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.logging.AnnotationLogger
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.AuthType
import ai.grazie.utils.http.PlatformHttpClient
import ai.grazie.utils.json.JSON
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor

/** A gateway client of the stand-in at [url]. */
fun standInClient(url: String) = SuspendableAPIGatewayClient(
    url,
    SuspendableHTTPClient.WithV5(
        SuspendableHTTPClient.Ktor(PlatformHttpClient.client("") {}),
        AuthData("test-token", null, null, null, null, null, null, null),
        null
    ),
    AuthType.User,
    JSON.Default,
    AnnotationLogger.defaultLogger,
    null
)

/** The prompt executor on a gateway client of the stand-in at [url]. */
fun standInExecutor(url: String) = GrazieCodePromptExecutor(standInClient(url))
