/*
 * Runs a command given in sandbox terms on the host. It maps the sandbox working directory to its
 * host counterpart, rewrites the command with a transformation feature built from the prompt
 * executor, and passes it to a wrapped host-side ExecuteCommandFeature. It then rewrites paths in
 * that text through the same mapping before returning it.
 */
package ai.grazie.code.exec.tools.execute

import ai.grazie.code.exec.tools.llm.ExecuteInputTransformationFeature
import ai.grazie.code.files.vfs.mapped.PathMapping
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import kotlin.coroutines.cancellation.CancellationException

public class ExecuteInSandboxCommandFeature<HostPath: Any, SandboxPath: Any>(
    private val execute: ExecuteCommandFeature<HostPath>,
    executor: CodePromptExecutor,
    private val mapping: PathMapping<HostPath, SandboxPath>
): ExecuteCommandFeature<SandboxPath> {
    /**
     * Built once per instance from the executor and reused for every command.
     */
    private val transform = ExecuteInputTransformationFeature(executor)

    override suspend fun execute(
        command: String,
        environment: Map<String, String>,
        workingDir: SandboxPath
    ): String {
        return try {
            val absoluteMappedPath = mapping.toAbsoluteMappedPath(workingDir)
            val originalPath = mapping.toOriginalPath(workingDir)
            val absoluteOriginalPath = mapping.toAbsoluteOriginalPath(originalPath)
            // The transformation gets both absolute forms of the working directory, the mapped one
            // and the original one, so it can relate paths in the command to the host.
            val input = transform.transform(command, absoluteMappedPath, absoluteOriginalPath)
            logger.info { "Command: $input" }
            val hostPath = mapping.toOriginalPath(workingDir)

            // The wrapped feature already returns text, and its own failures arrive as strings
            // rather than exceptions.
            val result = execute.execute(input, environment, hostPath)
            TextPathProcessor.process(result, mapping, false)
        } catch (e: CancellationException) {
            // As in the host feature, cancellation is rethrown so it is not hidden behind the
            // failure string.
            throw e
        } catch (e: Exception) {
            "Failed to execute command: ${e.message}"
        }
    }

    public companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.exec.tools.execute.ExecuteInSandboxCommandFeature")
    }
}
