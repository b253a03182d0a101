package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Path

/**
 * A JVM implementation of the [TerminalExecutionProvider] interface.
 *
 * Runs a terminal command through the given shell (by default `$SHELL`, falling back to `/bin/sh`)
 * using [JVMSpawnProcessExecutionProvider].
 */
class JVMSpawnShellExecutionProvider(private val shell: String = System.getenv("SHELL")?.takeIf { it.isNotBlank() } ?: "/bin/sh") : TerminalExecutionProvider<Path> {
  private val logger: MPPLogger = LoggerFactory.create(JVMSpawnShellExecutionProvider::class)

  override suspend fun execute(
    command: String,
    environment: Map<String, String>,
    path: Path?
  ): TerminalExecutionProvider.ExecutionResult {
    // The wrapping single quotes are stripped by the parser, so the shell receives the whole command,
    // its own quotes included, as one `-c` argument. A single quote in the command closes the
    // wrapper, stands in double quotes and reopens it. Example: `sh -c 'echo "a  b"'` gives
    // [sh, -c, echo "a  b"].
    val updatedCommand = "$shell -c '${command.replace("'", "'\"'\"'")}'"
    return JVMSpawnProcessExecutionProvider.execute(updatedCommand, environment, path)
  }

  companion object {
    /**
     * `SHELL` is read once, when the companion is initialised.
     */
    val DEFAULT: JVMSpawnShellExecutionProvider = JVMSpawnShellExecutionProvider()
  }
}
