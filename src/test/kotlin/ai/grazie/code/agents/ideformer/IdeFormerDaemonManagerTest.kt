package ai.grazie.code.agents.ideformer

import ai.grazie.code.agents.core.grazie.GrazieEnvironment
import ai.grazie.code.agents.core.model.message.AgentActionToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentTerminationToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentObservationToAgentContent
import ai.grazie.code.agents.core.model.message.EnvironmentObservationToAgentMessage
import ai.grazie.code.agents.ideformer.connection.IdeFormerClient
import ai.grazie.code.agents.ideformer.connection.IdeFormerClientConfig
import ai.grazie.code.agents.ideformer.connection.auth.GrazieTokenBasedAuthProvider
import ai.grazie.code.agents.ideformer.daemon.IdeFormerDaemonConfig
import ai.grazie.code.agents.ideformer.daemon.IdeFormerDaemonManager
import ai.grazie.code.agents.ideformer.daemon.IdeFormerDaemonState
import ai.grazie.code.agents.ideformer.daemon.exceptions.IdeFormerLocalAuthException
import ai.grazie.code.agents.ideformer.executable.IdeFormerExecutableIdentifier
import ai.grazie.code.agents.ideformer.model.agent.configs.simple_v2.DefaultSimpleAgentV2Config
import ai.grazie.code.agents.ideformer.model.llm.GrazieLLMConfig
import ai.grazie.code.agents.ideformer.model.message.IdeFormerEnvironmentInitializeMessageContent
import ai.grazie.code.agents.ideformer.model.message.IdeFormerEnvironmentToAgentInitializeMessage
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.io.path.absolutePathString
import kotlin.io.path.createParentDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Runs the daemon manager against the daemon stand-in under stubs/ideformer. */
class IdeFormerDaemonManagerTest {
    /**
     * Work folder from the manager's config; the test reads the token file "ideformer-auth-token"
     * here and writes notes.txt for the agent.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * A SupervisorJob keeps one failed child, such as the health job, from cancelling the rest;
     * stop cancels the whole scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Logger.getLogger returns the same logger for the same name, so this handler sees what the
     * manager logs under its class name.
     */
    private val logger = Logger.getLogger(IdeFormerDaemonManager::class.qualifiedName)
    /**
     * Written from the manager's coroutines on IO threads while the test reads it, hence a
     * copy-on-write list.
     */
    private val logs = CopyOnWriteArrayList<String>()
    /**
     * Callbacks run on every message, letting a test act at the moment a given line is logged.
     */
    private val onLog = CopyOnWriteArrayList<(String) -> Unit>()
    private val handler = object : Handler() {
        override fun publish(record: LogRecord) {
            // Only the raw message is kept, so the assertions compare against message text, not
            // formatted output.
            logs.add(record.message)
            onLog.forEach { it(record.message) }
        }

        override fun flush() {}

        override fun close() {}
    }

    /**
     * The handler is removed after each test; loggers live for the whole JVM, so handlers would
     * otherwise pile up across tests.
     */
    @BeforeEach
    fun listen() = logger.addHandler(handler)

    @AfterEach
    fun stop() {
        logger.removeHandler(handler)
        scope.cancel()
    }

    /**
     * By default the executable is resolved from "stubs" relative to the working folder; the start
     * timeout is 20 seconds.
     */
    private fun manager(resourcesDir: Path = Path.of("stubs"), healthCheckIntervalMillis: Long = 0) = IdeFormerDaemonManager(
        IdeFormerDaemonConfig("stand-in", dir, healthCheckIntervalMillis = healthCheckIntervalMillis, startTimeoutMillis = 20_000, resourcesDir = resourcesDir),
        scope,
    )

    /** A launcher at the executable's place under a new resources dir, running [script] before the stand-in's. */
    private fun wrappedLauncher(script: String): Path {
        // Relative path of the executable for this OS and architecture; the same path under stubs
        // is the real executable.
        val path = IdeFormerExecutableIdentifier("stand-in", IdeFormerDaemonConfig.os, IdeFormerDaemonConfig.architecture).resourcePath
        val standIn = Path.of("stubs").resolve(path).absolutePathString()
        // Puts the launcher at the same relative path under dir/resources, so a manager given that
        // folder runs the launcher instead.
        val launcher = dir.resolve("resources").resolve(path).createParentDirectories()
        // The script runs first, then exec replaces the shell with the real executable, so the
        // daemon keeps the shell's PID and its redirections; "exec 1>&2", for example, sends its
        // stdout to stderr.
        launcher.writeText("#!/bin/sh\n$script\nexec $standIn\n")
        launcher.toFile().setExecutable(true)
        return dir.resolve("resources")
    }

    /**
     * Reads the state while holding the state lock; the lambda returns the state paired with
     * itself.
     */
    private suspend fun IdeFormerDaemonManager.state(): IdeFormerDaemonState = stateManager.withStateLockResult { this to this }

    /**
     * Takes the PID from the first "daemon started, PID: <digits>" message; firstNotNullOf throws
     * if no such message was logged.
     */
    private fun daemonPid(): Long = logs.firstNotNullOf { Regex("""daemon started, PID: (\d+)""").find(it)?.groupValues?.get(1)?.toLong() }

    @Test
    fun startsServesAndStopsTheDaemon() = runBlocking {
        // Two non-blank lines around a blank one, so the expected answer below counts 2 and quotes
        // "Buy milk.".
        dir.resolve("notes.txt").writeText("Buy milk.\n\nCall Anna.\n")
        val manager = manager()
        val connection = manager.startServiceIfNotRunning()
        assertEquals("127.0.0.1", connection.host)
        assertEquals(dir.resolve("ideformer-auth-token").readText(), connection.localAuthTokenProvider!!())
        // A second call while the daemon runs must return the same port, and the log must say it
        // is already running.
        assertEquals(connection.port, manager.startServiceIfNotRunning().port)

        val client = IdeFormerClient(IdeFormerClientConfig(connection, GrazieEnvironment.Staging), GrazieTokenBasedAuthProvider("jwt"))
        val content = IdeFormerEnvironmentInitializeMessageContent("agent-1", "Summarise notes.txt", DefaultSimpleAgentV2Config(GrazieLLMConfig()))
        val action = client.initializeAgent(IdeFormerEnvironmentToAgentInitializeMessage(content))
        assertInstanceOf(AgentActionToEnvironmentMessage::class.java, action)
        // The cast after assertInstanceOf gives a smart cast for reading the tool call.
        action as AgentActionToEnvironmentMessage
        assertEquals("file_system_read_file", action.content.toolName)
        // The test plays the environment: it resolves the requested path against dir and sends
        // back the file text.
        val path = action.content.toolArgs.getValue("path").jsonPrimitive.content
        val observation = EnvironmentObservationToAgentContent("agent-1", dir.resolve(path).readText())
        val end = client.sendToAgent(EnvironmentObservationToAgentMessage(action.sessionUuid, observation))
        // A cast rather than an assertion: any other reply type fails the test with
        // ClassCastException.
        end as AgentTerminationToEnvironmentMessage
        assertEquals("notes.txt has 2 non-blank line(s); the first is \"Buy milk.\".", end.content!!.toolArgs.getValue("result").jsonPrimitive.content)

        manager.stopService()
        // After stopping, the state must be back to an empty IdeFormerDaemonState().
        assertEquals(IdeFormerDaemonState(), manager.state())
        // An empty ProcessHandle means the process is already gone; otherwise it waits up to 5
        // seconds for it to exit.
        assertFalse(ProcessHandle.of(daemonPid()).map { it.onExit().get(5, TimeUnit.SECONDS).isAlive }.orElse(false))
        assertTrue("stand-in: Service started successfully on attempt 1" in logs)
        assertTrue(logs.any { it.startsWith("stand-in: IdeFormer daemon is already running") })
        assertTrue("stand-in: Shutting down IdeFormer daemon" in logs)
    }

    @Test
    fun healthJobRestartsADaemonThatDiedOnItsPortUntilStopped() = runBlocking {
        // A 100 ms interval lets the health job notice the dead daemon soon after it is killed.
        val manager = manager(healthCheckIntervalMillis = 100)
        val connection = manager.startServiceIfNotRunning()
        val client = IdeFormerClient(IdeFormerClientConfig(connection, GrazieEnvironment.Staging), GrazieTokenBasedAuthProvider("jwt"))
        // Kills the daemon without asking, so only the health job can bring it back.
        ProcessHandle.of(daemonPid()).get().destroyForcibly()
        // Polls every 50 ms; withTimeout fails the test if no restart message comes within 20
        // seconds.
        withTimeout(20_000) {
            while ("stand-in: IdeFormer daemon is not running, restarting..." !in logs) delay(50)
        }
        // The restart holds the state lock, so the state read here is the restarted daemon's.
        assertEquals(connection.port, manager.state().serverPort)
        // The client made before the kill is reused, so the restarted daemon must accept it on the
        // same port.
        val content = IdeFormerEnvironmentInitializeMessageContent("agent-1", "List the folder", DefaultSimpleAgentV2Config(GrazieLLMConfig()))
        val action = client.initializeAgent(IdeFormerEnvironmentToAgentInitializeMessage(content)) as AgentActionToEnvironmentMessage
        val end = client.sendToAgent(EnvironmentObservationToAgentMessage(action.sessionUuid, EnvironmentObservationToAgentContent("agent-1", "notes.txt")))
        assertInstanceOf(AgentTerminationToEnvironmentMessage::class.java, end)

        manager.stopService()
        // Waits three health intervals after stopping; the state must stay empty and only two
        // starts may be logged, so the job must not restart a stopped daemon.
        delay(300)
        assertEquals(IdeFormerDaemonState(), manager.state())
        assertEquals(2, logs.count { it.startsWith("stand-in: Service started successfully") })
    }

    @Test
    fun startUpLinesAreAlsoReadFromStderr() = runBlocking {
        // The launcher sends all output to stderr, so the start-up line must be found there.
        val manager = manager(wrappedLauncher("exec 1>&2"))
        manager.startServiceIfNotRunning()
        assertTrue(manager.isServiceRunning(manager.state()))
        assertTrue(logs.any { it.startsWith("stand-in: Started IdeFormer in ") })
        manager.stopService()
    }

    @Test
    fun retriesAStartThatFailsUntilAnAttemptSucceeds() = runBlocking {
        // An empty script, so the launcher only hands over to the real executable.
        val resources = wrappedLauncher("")
        val launcher = resources.resolve(IdeFormerExecutableIdentifier("stand-in", IdeFormerDaemonConfig.os, IdeFormerDaemonConfig.architecture).resourcePath)
        // The first two attempts find the launcher not executable; the second failure makes it so.
        launcher.toFile().setExecutable(false)
        // Makes the launcher executable when the second failure is logged, so the third attempt
        // can succeed.
        onLog.add { if (it.startsWith("stand-in: Service start failed on attempt 2")) launcher.toFile().setExecutable(true) }
        val manager = manager(resources)
        manager.startServiceIfNotRunning()
        assertTrue(manager.isServiceRunning(manager.state()))
        // Exactly two failed attempts and a success on attempt 3 follow from the callback above.
        assertEquals(2, logs.count { it.startsWith("stand-in: Service start failed on attempt") })
        assertTrue("stand-in: Service started successfully on attempt 3" in logs)
        manager.stopService()
    }

    @Test
    fun missingTokenFileStopsTheDaemonWithoutRetrying() = runBlocking {
        // The variable reaches the daemon through the launcher's environment; the expected
        // exception shows no token file is found afterwards.
        val manager = manager(wrappedLauncher("export IDEFORMER_ENABLE_BASIC_AUTH=False"))
        // The missing token surfaces as IdeFormerLocalAuthException with NoSuchFileException as
        // its cause.
        val e = assertThrows<IdeFormerLocalAuthException> { manager.startServiceIfNotRunning() }
        assertInstanceOf(NoSuchFileException::class.java, e.cause)
        // The daemon must have logged its PID before the failure, and that process must be gone.
        assertFalse(ProcessHandle.of(daemonPid()).map { it.onExit().get(5, TimeUnit.SECONDS).isAlive }.orElse(false))
        // Only one start attempt is logged, so this failure is not retried.
        assertEquals(1, logs.count { it.startsWith("stand-in: Attempting to start service") })
        assertTrue("stand-in: Cannot find local auth token. Stopping the process..." in logs)
    }
}
