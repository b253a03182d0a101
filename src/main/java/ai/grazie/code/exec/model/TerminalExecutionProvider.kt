package ai.grazie.code.exec.model

/**
 * Runs a command in a terminal of the device, in the folder path (the provider's own when null).
 */
interface TerminalExecutionProvider<Path> {
    suspend fun execute(command: String, environment: Map<String, String>, path: Path?): ExecutionResult

    /**
     * The exit code and what the command wrote to its output and error streams.
     */
    data class ExecutionResult(val code: Int, val output: String, val error: String)
}
