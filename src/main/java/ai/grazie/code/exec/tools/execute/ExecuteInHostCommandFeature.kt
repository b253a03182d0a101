/*
 * Runs a shell command on the host through the terminal provider and turns the result into plain
 * text for the caller. The exit code always comes first, then a STDOUT section and a STDERR
 * section, each only when that stream is non-blank.
 */
package ai.grazie.code.exec.tools.execute

import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.text.text
import kotlin.coroutines.cancellation.CancellationException

public class ExecuteInHostCommandFeature<HostPath: Any>(
    private val terminal: TerminalExecutionProvider<HostPath>
): ExecuteCommandFeature<HostPath> {
    override suspend fun execute(
        command: String,
        environment: Map<String, String>,
        workingDir: HostPath
    ): String {
        // Any exception but a cancellation becomes a "Failed to execute command" string, so callers
        // always get text back.
        return try {
            // The command, environment and working directory go to the terminal unchanged; any
            // exception from here on becomes the failure string below.
            val result = terminal.execute(command, environment, workingDir)
            text {
                +"CODE: ${result.code}"
                br()
                // Blank output is skipped, so a silent command with exit code 0 yields only the
                // "CODE: 0" line and a break.
                if (result.output.isNotBlank()) {
                    +"STDOUT:"
                    +result.output.trim()
                    br()
                }
                if (result.error.isNotBlank()) {
                    +"STDERR:"
                    +result.error.trim()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch so that coroutine cancellation
            // still stops the caller and is not turned into an error string.
            throw e
        } catch (e: Exception) {
            "Failed to execute command: ${e.message}"
        }
    }

    public companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature")
    }
}
