/*
 * Starts, supervises and stops a local IdeFormer daemon process and hands callers a connection
 * config for it. startServiceIfNotRunning works under the state manager's lock: it probes /health
 * on the recorded port and otherwise calls tryStartServiceWithBackoff, which retries
 * tryStartService. Each start launches the executable with port and auth settings in its
 * environment, reads its output for a readiness marker and a child server pid, and then reads a
 * local auth token from a file the daemon names over HTTP. The state each step returns, holding
 * pids, port and token, is what the lock stores, and stopping kills both pids, first politely and
 * then by force. A periodic health-check job starts after the first start and is cancelled on
 * stop.
 */
package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.code.agents.ideformer.connection.IdeFormerClientConnectionConfig
import ai.grazie.code.agents.ideformer.daemon.exceptions.IdeFormerLocalAuthException
import ai.grazie.code.exec.model.DeviceOS
import ai.grazie.utils.mpp.MPPLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLProtocol
import io.ktor.http.encodedPath
import java.net.ServerSocket
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.absolutePathString
import kotlin.io.path.readText
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.annotations.VisibleForTesting

public class IdeFormerDaemonManager(
    private val config: IdeFormerDaemonConfig,
    private val cs: CoroutineScope,
    baseHttpClient: HttpClient = HttpClient(CIO),
) {
    /**
     * expectSuccess is off so non-2xx replies come back as responses rather than exceptions;
     * isServiceRunning and the auth-file request compare the status themselves.
     */
    private val httpClient: HttpClient = baseHttpClient.config { DaemonHttpClientConfig(); expectSuccess = false }
    private val json = Json
    internal val logger: MPPLogger = IdeFormerDaemonManagerLogger(config)

    @VisibleForTesting
    internal val stateManager: IdeFormerDaemonStateManager = IdeFormerDaemonStateManager()

    /**
     * Replaced only when no job is active, so repeated starts never run two loops; stopService
     * cancels it.
     */
    private var healthCheckJob: Job? = null

    private val ideFormerExecutableResolver = IdeFormerExecutableResolver(config, javaClass.classLoader)

    /**
     * A getter, so resolve() runs again on every start attempt through ideFormerRunCommand.
     */
    private val ideFormerExecutable
        get() = ideFormerExecutableResolver.resolve()

    private fun ideFormerRunCommand(): List<String> = listOf(ideFormerExecutable.absolutePathString())

    @VisibleForTesting
    internal fun ideFormerStopCommand(
        state: IdeFormerDaemonState,
        forced: Boolean,
    ): List<String> {
        // Both the launcher pid and the child server pid are signalled, with nulls dropped:
        // processPid=100 and serverProcessPid=null gives ["100"].
        val pids = listOfNotNull(state.processPid, state.serverProcessPid).map(Long::toString)
        // tryStopService has no guard of its own, so calling it with an empty state throws
        // IllegalStateException here.
        check(pids.isNotEmpty()) { "No running IdeFormer process pids to stop" }
        return when (IdeFormerDaemonConfig.os) {
            // Forced with pids 100 and 200 gives "kill -SIGKILL 100 200"; unforced leaves out the
            // signal, so kill sends its default SIGTERM.
            DeviceOS.MAC_OS, DeviceOS.LINUX, DeviceOS.UNIX -> buildList {
                add("kill")
                if (forced) add("-SIGKILL")
                addAll(pids)
            }

            // Each pid gets its own /pid flag: pids 100 and 200, forced, give "taskkill /pid 100
            // /pid 200 /f".
            DeviceOS.WINDOWS -> buildList {
                add("taskkill")
                addAll(pids.flatMap { pid -> listOf("/pid", pid) })
                if (forced) add("/f")
            }

            DeviceOS.UNKNOWN -> throw UnsupportedOperationException("Unsupported and unknown OS")
        }
    }

    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed at once, so the port is
     * only known free at that moment and the daemon binds it later.
     */
    private fun findFreePort(): Int = ServerSocket(0).use { it.localPort }

    @VisibleForTesting
    internal suspend fun isServiceRunning(state: IdeFormerDaemonState): Boolean {
        // Without a recorded port no daemon is known, so no request is sent.
        val port = state.serverPort ?: return false

        // Any request failure counts as not running, and only a 200 reply counts as running.
        return runCatching {
            httpClient.get {
                url.port = port
                url.encodedPath = "/health"
            }.status == HttpStatusCode.OK
        }.getOrDefault(false)
    }

    private fun startHealthCheckJob() {
        // A zero or negative interval turns periodic health checks off.
        if (config.healthCheckIntervalMillis <= 0L) {
            return
        }
        if (healthCheckJob?.isActive == true) {
            return
        }

        healthCheckJob = cs.launch(Dispatchers.IO) {
            while (isActive) {
                delay(config.healthCheckIntervalMillis)
                // The check runs under the state lock so it cannot race with start or stop. A dead
                // daemon is restarted on its port, so clients holding its connection keep working.
                stateManager.withStateLockResult { restartDaemonIfUnhealthy(this@launch) }
            }
        }
    }

    /**
     * Null means both the readiness marker and a positive server pid were seen; a missing marker
     * is reported ahead of a missing pid.
     */
    private fun startFailure(
        started: AtomicBoolean,
        serverPid: AtomicLong,
    ): String? = when {
        !started.get() -> "IdeFormer daemon did not start successfully"
        serverPid.get() <= 0L -> "IdeFormer daemon started, but could not find child server process PID"
        else -> null
    }

    private suspend fun tryStartService(
        state: IdeFormerDaemonState,
        port: Int,
    ): IdeFormerDaemonState {
        val startMark = TimeSource.Monotonic.markNow()
        val processBuilder = ProcessBuilder(ideFormerRunCommand())
        val parentPid = ProcessHandle.current().pid()
        processBuilder.environment().apply {
            put("IDEFORMER_PORT", port.toString())
            put("IDEFORMER_PARENT_PID", parentPid.toString())
            put("IDEFORMER_SIMPLE_LOGGING", "True")
            put("IDEFORMER_ENABLE_BASIC_AUTH", "True")
            config.logFile?.let { logFile ->
                put("IDEFORMER_LOG_FILE_PATH", logFile.absolutePathString())
            }
        }
        processBuilder.directory(config.workingDir.toFile())

        val process = processBuilder.start()
        logger.info(DaemonStartedMessage(process))

        // The launcher pid is recorded before readiness so every failure path below can stop the
        // process.
        val daemonStartedState = state.copy(processPid = process.pid())
        // -1 and false mean "not seen yet"; reader coroutines write them while this coroutine
        // polls, hence atomics.
        val ideFormerServerPid = AtomicLong(-1L)
        val ideFormerStarted = AtomicBoolean(false)
        // Watches the daemon output for the readiness marker and the child server pid
        cs.launch(Dispatchers.IO) {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    logger.debug { line }
                    when {
                        line.contains(IDE_FORMER_RUNNING_INDICATOR) -> {
                            ideFormerStarted.set(true)
                            val elapsed = startMark.elapsedNow()
                            logger.info { "IdeFormer Daemon started in $elapsed" }
                        }

                        // Group 1 holds the bracketed digits, so "Started server process [4321]"
                        // stores 4321; a line whose digits don't parse as a Long leaves the value
                        // as it was.
                        IDE_FORMER_SERVER_PID_MESSAGE_PATTERN in line -> {
                            IDE_FORMER_SERVER_PID_MESSAGE_PATTERN.find(line)
                                ?.groupValues
                                ?.get(1)
                                ?.toLongOrNull()
                                ?.let { ideFormerServerPid.set(it) }
                        }
                    }
                }
            }
        }
        // Drains stderr, which would otherwise fill up and stall the daemon; the start-up lines count there too.
        cs.launch(Dispatchers.IO) {
            watchErrorStream(process, startMark, ideFormerStarted, ideFormerServerPid)
        }
        cs.launch(Dispatchers.IO) {
            // Awaits exit without blocking a thread and logs an error on any exit, including one
            // caused by stopService.
            val ideFormerExitCode = process.onExit().await().exitValue()
            logger.error { "IdeFormer daemon exited with code $ideFormerExitCode. See logs and traceback above." }
        }

        try {
            // Polls every 300 ms until both signals are seen or startTimeoutMillis runs out.
            withTimeout(config.startTimeoutMillis) {
                while (!ideFormerStarted.get() || ideFormerServerPid.get() <= 0) {
                    delay(IDE_FORMER_STARTUP_INTERVAL_MILLIS)
                }
            }
        } catch (e: TimeoutCancellationException) {
            // A timeout is only logged; the startFailure check below decides whether to stop the
            // daemon and throw.
            logger.error(e, TryStartServicePidTimeoutMessage)
        } catch (e: Throwable) {
            // If both signals had already arrived, the original exception is rethrown as is;
            // otherwise the daemon is stopped and the failure message is thrown as
            // IllegalStateException.
            val failureMessage = startFailure(ideFormerStarted, ideFormerServerPid) ?: throw e

            logger.error(message = TryStartServiceStopMessage(failureMessage))
            tryStopService(daemonStartedState)
            error(failureMessage)
        }
        startFailure(ideFormerStarted, ideFormerServerPid)?.let { failureMessage ->
            logger.error(message = TryStartServiceStopMessage(failureMessage))
            tryStopService(daemonStartedState)
            error(failureMessage)
        }

        // The port enters the state only here, after the server pid is known, so isServiceRunning
        // can reach the new daemon.
        val runningState = daemonStartedState.copy(
            serverProcessPid = ideFormerServerPid.get(),
            serverPort = port,
        )
        // The endpoint answers JSON whose auth_file_path field names a local file, and the token
        // is that file's whole text.
        val localAuthToken = try {
            val response = httpClient.get {
                url.port = port
                url.encodedPath = "/v1/ideformer/auth_file_path"
            }
            check(response.status == HttpStatusCode.OK) {
                "IdeFormer auth file endpoint returned ${response.status}"
            }
            Result.success(
                Paths.get(
                    json.decodeFromString<JsonElement>(response.bodyAsText()).jsonObject
                        .getValue("auth_file_path")
                        .jsonPrimitive
                        .content
                ).readText()
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as a missing auth token.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // An auth failure stops the daemon and throws IdeFormerLocalAuthException, which the
        // backoff loop rethrows without retrying.
        localAuthToken.onFailure { e ->
            logger.error(e, MissingLocalAuthTokenMessage)
            tryStopService(runningState)
            throw IdeFormerLocalAuthException(e)
        }
        return runningState.copy(localAuthToken = localAuthToken.getOrThrow())
    }

    internal suspend fun tryStopService(state: IdeFormerDaemonState): IdeFormerDaemonState {
        logger.info(ShuttingDownDaemonMessage)
        val process = ProcessBuilder(ideFormerStopCommand(state, forced = false)).start()
        // waitFor tracks the kill or taskkill command, not the daemon; true only means that
        // command ended within 5 s.
        val isGraceful = process.waitFor(IDE_FORMER_SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        if (isGraceful) {
            // Then /health is polled up to 4 times, 300 ms apart, about 1.2 s in all, and the
            // first failed probe returns an empty state.
            repeat(IDE_FORMER_SHUTDOWN_POLLING_ATTEMPTS) {
                delay(IDE_FORMER_SHUTDOWN_POLLING_INTERVAL_MILLIS)
                if (!isServiceRunning(state)) {
                    return IdeFormerDaemonState()
                }
            }
        }

        // Reached when the stop command timed out or the daemon still answered on every poll.
        logger.warning(message = DaemonKillMessage)
        val processToKill = ProcessBuilder(ideFormerStopCommand(state, forced = true)).start()
        val isKilled = processToKill.waitFor(IDE_FORMER_SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        // Only the forced command's completion within 5 s is checked; the empty state is returned
        // without probing the daemon again.
        check(isKilled) { "IdeFormer daemon did not exit gracefully and could not be killed" }
        return IdeFormerDaemonState()
    }

    internal suspend fun tryStartServiceWithBackoff(
        state: IdeFormerDaemonState,
        port: Int,
    ): IdeFormerDaemonState {
        // The delay doubles after each failure, giving waits of 300, 600 and 1200 ms between the
        // four attempts; the fourth failure is rethrown.
        var sleepIntervalMillis = IDE_FORMER_STARTUP_INTERVAL_MILLIS

        repeat(IDE_FORMER_STARTUP_ATTEMPTS) {
            val attemptInfo = "attempt ${it + 1}"
            try {
                logger.info(BackoffAttemptMessage(attemptInfo))
                val result = tryStartService(state, port)
                logger.info(BackoffStartedMessage(attemptInfo))
                return result
            } catch (e: IdeFormerLocalAuthException) {
                throw e
            } catch (e: Exception) {
                logger.error(e, BackoffStartFailedMessage(attemptInfo, e))

                if (it + 1 >= IDE_FORMER_STARTUP_ATTEMPTS) {
                    logger.error(message = BackoffMaxRetriesMessage)
                    throw e
                } else {
                    logger.info(BackoffRetryDelayMessage(Ref.LongRef().apply { element = sleepIntervalMillis }))
                }

                delay(sleepIntervalMillis)
                sleepIntervalMillis *= 2
            }
        }

        error("Service start failed after backoff retries")
    }

    public suspend fun startServiceIfNotRunning(): IdeFormerClientConnectionConfig {
        return stateManager.withStateLockResult {
            // A daemon that answers keeps its state; otherwise it restarts on the stored port if
            // there is one, so existing clients keep their address.
            val state = if (isServiceRunning(this)) {
                logger.info(AlreadyRunningDaemonMessage(this))
                this
            } else {
                logger.info(StartingDaemonMessage)
                val port = this.serverPort ?: findFreePort()
                tryStartServiceWithBackoff(this, port)
            }
            startHealthCheckJob()
            // The !! holds on both branches: a running state had a port, since isServiceRunning
            // needs one, and a fresh start always sets one.
            state to IdeFormerClientConnectionConfig(URLProtocol.HTTP, IDE_FORMER_LOCAL_HOST, state.serverPort!!) {
                // Each call reads the current state under the lock, so a token from a restarted
                // daemon is picked up; the state is handed back unchanged.
                stateManager.withStateLockResult { this to localAuthToken }
            }
        }
    }

    public suspend fun stopService(gracefully: Boolean = false) {
        // A graceful stop waits two minutes before taking the lock.
        if (gracefully) delay(IDE_FORMER_GRACEFUL_SHUTDOWN_MILLIS)
        stateManager.withStateLock {
            // The health job is cancelled first so it cannot relaunch the daemon being stopped.
            healthCheckJob?.cancel()
            // With no pids the state is returned unchanged, which avoids the check in
            // ideFormerStopCommand.
            if (processPid != null || serverProcessPid != null) tryStopService(this) else this
        }
    }

    public companion object {
        internal val IDE_FORMER_SERVER_PID_MESSAGE_PATTERN = Regex("""Started server process \[(\d+)]""")

        private val IDE_FORMER_GRACEFUL_SHUTDOWN_MILLIS = 2.minutes.inWholeMilliseconds
        /**
         * Bounds both the polite and the forced stop command.
         */
        private val IDE_FORMER_SHUTDOWN_TIMEOUT_MILLIS = 5.seconds.inWholeMilliseconds

        private const val IDE_FORMER_LOCAL_HOST = "127.0.0.1"
        private const val IDE_FORMER_STARTUP_ATTEMPTS: Int = 4
        /**
         * Also the first backoff delay and the readiness polling step in tryStartService.
         */
        private const val IDE_FORMER_STARTUP_INTERVAL_MILLIS = 300L
        private const val IDE_FORMER_SHUTDOWN_POLLING_ATTEMPTS: Int = 4
        private const val IDE_FORMER_SHUTDOWN_POLLING_INTERVAL_MILLIS = 300L

        // Printed by the daemon once its server accepts connections
        private const val IDE_FORMER_RUNNING_INDICATOR = "(Press CTRL+C to quit)"
    }
}
