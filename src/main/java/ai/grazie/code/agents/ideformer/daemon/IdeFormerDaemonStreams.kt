/*
 * Drains a daemon process's streams line by line, copying stderr to the error log and stdout to
 * the info log. While reading stderr, it stores the server pid when a line matches the manager's
 * pattern. It also sets the started flag once the ready line appears, so other threads can observe
 * both through the atomic values. Each call blocks until the process closes that stream.
 */
package ai.grazie.code.agents.ideformer.daemon

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.bufferedReader
import kotlin.io.useLines
import kotlin.time.DurationUnit
import kotlin.time.TimeSource

context(manager: IdeFormerDaemonManager)
internal fun watchErrorStream(
    process: Process,
    mark: TimeSource.Monotonic.ValueTimeMark,
    ideFormerStarted: AtomicBoolean,
    serverPid: AtomicLong,
) {
    process.errorStream.bufferedReader().useLines { lines ->
        lines.forEach { line ->
            manager.logger.error { line }
            // Group 1 must hold the pid digits; a non-numeric match would make toLong throw and
            // stop reading.
            IdeFormerDaemonManager.IDE_FORMER_SERVER_PID_MESSAGE_PATTERN.find(line)
                ?.let { serverPid.set(it.groupValues[1].toLong()) }
                ?.also { manager.logger.info { "Found IdeFormer server process PID: $serverPid" } }

            // The server prints this line once it is ready to accept requests
            if (line.contains("(Press CTRL+C to quit)")) {
                manager.logger.info { "Started IdeFormer in ${mark.elapsedNow().toString(DurationUnit.SECONDS, decimals = 3)}" }
                ideFormerStarted.set(true)
            }
        }
    }
}

context(manager: IdeFormerDaemonManager)
private fun logOutputStream(process: Process) {
    process.inputStream.bufferedReader().useLines { lines -> lines.forEach { line -> manager.logger.info { line } } }
}
