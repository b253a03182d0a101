package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * A JVM implementation of the [TerminalExecutionProvider] interface.
 *
 * Runs a terminal command and returns a result that contains a code and output streams. It can
 * either launch a process itself or run a user-provided shell. It relies on blocking IO and
 * [Dispatchers.IO] to consume terminal streams asynchronously, therefore, can be run in a parallel.
 */
object JVMSpawnProcessExecutionProvider : TerminalExecutionProvider<Path> {
  private val logger: MPPLogger = LoggerFactory.create(JVMSpawnProcessExecutionProvider::class)

  override suspend fun execute(
    command: String,
    environment: Map<String, String>,
    path: Path?
  ): TerminalExecutionProvider.ExecutionResult {
    return withContext(Dispatchers.IO) {
      logger.info { "Executing command '$command' with environment variables ${environment.keys} in $path" }

      val processEnvironment = System.getenv().entries.map { (k, v) -> "$k=$v" }.toTypedArray()
      val environmentStrings = environment.entries.map { (k, v) -> "$k=$v" }.toTypedArray()
      val process = try {
        // Caller entries come after the inherited ones, so a caller variable overrides an
        // inherited one of the same name.
        Runtime.getRuntime().exec(parse(command), processEnvironment + environmentStrings, path?.toFile())
      } catch (e: Exception) {
        logger.error(e) { "Failed to start process for command '$command'" }
        // A process that cannot start is reported as exit code -1 with empty output rather than as
        // an exception.
        return@withContext TerminalExecutionProvider.ExecutionResult(-1, "", "")
      }

      // Both streams are drained concurrently while waiting, so a full stdout or stderr pipe
      // cannot stall the child before it exits.
      val output = async(Dispatchers.IO) { process.inputStream.reader().use { it.readText() } }
      val error = async(Dispatchers.IO) { process.errorStream.reader().use { it.readText() } }

      val exitCode = try {
        runInterruptible { process.waitFor() }
      } finally {
        if (process.isAlive) {
          // A shell's own children hold the output streams open, so they are stopped with it. The
          // handles leave the streams open for the readers, which end at their end.
          process.descendants().forEach { it.destroyForcibly() }
          process.toHandle().destroyForcibly()
        }
      }
      TerminalExecutionProvider.ExecutionResult(exitCode, output.await(), error.await())
    }
  }

  /**
   * Parse incoming command string to split the command by spaces, but ignore spaces in quotes.
   */
  private fun parse(command: String): Array<String> {
    val args = mutableListOf<String>()
    var inQuotes: Char? = null
    var currentStr = StringBuilder()
    // Example: `echo 'a b' c` gives [echo, a b, c]. Quote characters are dropped. A quote inside a
    // word joins it, so `a"b c"` gives `ab c`. The other quote kind stays literal while quoted. An
    // unclosed quote runs to the end.
    for (char in command) {
      if (inQuotes != null && char == inQuotes) {
        inQuotes = null
      } else if (inQuotes == null && (char == '"' || char == '\'')) {
        // Remember which quote type is used
        inQuotes = char
      } else if (char.isWhitespace() && inQuotes == null) {
        // Runs of whitespace and an empty quoted string like `""` produce no argument.
        if (currentStr.isNotEmpty()) {
          args.add(currentStr.toString())
          currentStr = StringBuilder()
        }
      } else {
        currentStr.append(char)
      }
    }
    if (currentStr.isNotEmpty()) {
      args.add(currentStr.toString())
    }
    return args.toTypedArray()
  }
}
