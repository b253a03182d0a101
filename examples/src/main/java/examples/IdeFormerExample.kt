/*
 * Starts the IdeFormer daemon through its manager, with a temp working folder and resources taken
 * from "stubs". A token-authorized client then sends the agent an initialize message holding the
 * task. If the reply is a tool action, the tool runs locally and its output goes back as an
 * observation. The finally block stops the daemon and cancels the scope even when a step throws.
 */
package examples

import ai.grazie.code.agents.core.grazie.GrazieEnvironment
import ai.grazie.code.agents.core.model.message.AgentActionToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentObservationToAgentContent
import ai.grazie.code.agents.core.model.message.EnvironmentObservationToAgentMessage
import ai.grazie.code.agents.ideformer.connection.IdeFormerClient
import ai.grazie.code.agents.ideformer.connection.IdeFormerClientConfig
import ai.grazie.code.agents.ideformer.connection.auth.GrazieTokenBasedAuthProvider
import ai.grazie.code.agents.ideformer.daemon.IdeFormerDaemonConfig
import ai.grazie.code.agents.ideformer.daemon.IdeFormerDaemonManager
import ai.grazie.code.agents.ideformer.model.agent.configs.simple_v2.DefaultSimpleAgentV2Config
import ai.grazie.code.agents.ideformer.model.llm.GrazieLLMConfig
import ai.grazie.code.agents.ideformer.model.message.IdeFormerEnvironmentInitializeMessageContent
import ai.grazie.code.agents.ideformer.model.message.IdeFormerEnvironmentToAgentInitializeMessage
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive

/**
 * Starts the IdeFormer daemon (the stand-in under stubs/ideformer) through its manager, initializes
 * an agent on it with a task, runs the tool call the agent answers with on this folder, sends the
 * tool's output back, prints each reply and stops the daemon.
 */
fun main() = runBlocking {
    // The manager receives this scope; it runs on the IO dispatcher and is cancelled in the
    // finally block. SupervisorJob stops one failing child from cancelling the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The resources path "stubs" is relative, so it resolves against the process's working folder.
    val config = IdeFormerDaemonConfig(
        version = "stand-in",
        workingDir = Files.createTempDirectory("ideformer-example"),
        resourcesDir = Path.of("stubs"),
    )
    val manager = IdeFormerDaemonManager(config, scope)
    try {
        // This returns the protocol, host and port the client connects with.
        val connection = manager.startServiceIfNotRunning()
        println("Daemon serves on ${connection.protocol.name}://${connection.host}:${connection.port}")

        val client = IdeFormerClient(IdeFormerClientConfig(connection, GrazieEnvironment.Staging), GrazieTokenBasedAuthProvider("example-token"))
        val task = "Summarise README.md"
        val init = IdeFormerEnvironmentToAgentInitializeMessage(
            IdeFormerEnvironmentInitializeMessageContent("example-agent", task, DefaultSimpleAgentV2Config(GrazieLLMConfig()))
        )
        println("initialize \"$task\" ->")
        // The reply is printed whatever its type, but only a tool action is acted on below.
        val action = client.initializeAgent(init)
        println("  $action")

        if (action is AgentActionToEnvironmentMessage) {
            // getValue throws if the action has no "path" argument, and jsonPrimitive throws if
            // that argument is not a primitive. A relative path resolves against the process's
            // working folder.
            val path = Path.of(action.content.toolArgs.getValue("path").jsonPrimitive.content)
            // Any tool other than file_system_read_file is treated as a folder listing, with entry
            // names sorted and one per line.
            val output = when (action.content.toolName) {
                "file_system_read_file" -> path.readText()
                else -> path.listDirectoryEntries().sorted().joinToString("\n") { it.fileName.toString() }
            }
            // lines() on an empty output still returns one element, so an empty result prints as 1
            // line.
            println("${action.content.toolName} $path -> ${output.lines().size} line(s), sent back as the observation ->")
            // The observation reuses the action's session UUID and agent id, which pairs it with
            // the same session and agent.
            val observation = EnvironmentObservationToAgentMessage(action.sessionUuid, EnvironmentObservationToAgentContent(action.content.agentId, output))
            println("  ${client.sendToAgent(observation)}")
        }
    } finally {
        // This sits in finally, so the daemon is stopped even when starting it, initializing the
        // agent or running the tool throws.
        manager.stopService()
        println("Daemon stopped")
        scope.cancel()
    }
}
