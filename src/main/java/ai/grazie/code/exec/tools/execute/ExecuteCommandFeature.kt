package ai.grazie.code.exec.tools.execute

/**
 * Runs a command in workingDir and reports its result as text for the model.
 */
interface ExecuteCommandFeature<Path> {
    suspend fun execute(command: String, environment: Map<String, String>, workingDir: Path): String
}
