/*
 * Runs one command as a separate process and returns its output as a string result, after passing
 * it through an output transformation built on the prompt executor. The stage builder extension
 * builds ExecuteProcessTool from a command-execution feature, a prompt executor and a path
 * serialization, then registers it. On each call the tool rejects commands containing "&&", parses
 * the environment entries and resolves the working directory through the serialization. It then
 * runs the command via the feature and hands the raw output, the command and the optional query to
 * the transformation. Any failure other than cancellation is returned as a result instead of being
 * thrown.
 */
package ai.grazie.code.exec.tools

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.exec.tools.llm.ExecuteOutputTransformationFeature
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlin.coroutines.cancellation.CancellationException

object ExecuteCodeTools {
    /**
     * Registers [ExecuteProcessTool] in this stage.
     *
     * Requires feature [ExecuteCommandFeature].
     */
    fun <SandboxPath> ToolStage.Builder.command(
        feature: ExecuteCommandFeature<SandboxPath>,
        executor: CodePromptExecutor,
        serialization: FileSystemProvider.Serialization<SandboxPath>
    ) {
        tool(ExecuteProcessTool(feature, executor, serialization))
    }

    /**
     * Arguments are decoded with Args.serializer and the answer is a plain string result; the
     * executor is reached only through the transform field.
     */
    class ExecuteProcessTool<SandboxPath>(
        private val feature: ExecuteCommandFeature<SandboxPath>,
        private val executor: CodePromptExecutor,
        private val serialization: FileSystemProvider.Serialization<SandboxPath>
    ) : Tool<ExecuteProcessTool.Args, Tool.StringResult>() {
        /**
         * Created once per tool instance, so every call shares one transformation feature wrapping
         * the same executor.
         */
        private val transform = ExecuteOutputTransformationFeature(executor)

        /**
         * Property names are snake_case so they match the parameter names in descriptor;
         * environment and summarize_query have defaults, which lets them be left out just as
         * optionalParameters allows.
         */
        @Serializable
        data class Args(
            val command: String,
            val working_dir: String,
            val environment:  List<String> = emptyList(),
            val summarize_query: String? = null
        ) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

        /**
         * This is what callers of the tool are shown, so each parameter name here must match a
         * property of Args for decoding to work.
         */
        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "execute_process",
            description = text {
                +"This tool executes a given command as an isolated process within a specified directory. "
                +"It manages the process execution, NOT a shell environment. "
                +"The command runs as a separate process with its own environment settings and working directory. "
                +"Executed processes cannot modify the parent application's working directory or environment variables. "
                +"Commands must use relative path references to files or directories, and must not attempt to access system resources outside the given context. "
                +"This tool supports filtering or summarizing the output based on a provided query, which helps extract relevant information from potentially verbose output. "
                +"It should be used only for safe operations and is not intended for commands that modify critical system configurations."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "command",
                    description = text {
                        +"The exact command to be spawned as a process. "
                        +"This should be formatted as you would provide it to a program launcher, not a shell. "
                        +"Commands must use only relative path references to files or directories. "
                        +"Include any necessary options or parameters as separate arguments."
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "working_dir",
                    description = text {
                        +"An absolute system path where the command must be executed. "
                        +"This path determines the working directory for the command, ensuring it runs in the correct context. "
                    },
                    type = ToolParameterType.String
                )
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "summarize_query",
                    description = text {
                        +"A query string used to parse and summarize the output of the command. "
                        +"It should be crafted to extract the most relevant details from the output, especially when the command's output is extensive. "
                        +"This parameter helps in isolating meaningful information from the raw text."
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "environment",
                    description = text {
                        +"A list of environment variables to be set for the command. "
                        +"These variables will be set in the command's environment before execution. "
                        +"Each of the values should be in a form name=value, such as LANG=en_US.UTF-8."
                    },
                    type = ToolParameterType.List(ToolParameterType.String)
                )
            )
        )

        override suspend fun execute(args: Args): StringResult {
            return try {
                // This is a plain substring test, so "&&" anywhere, even inside a quoted argument,
                // raises the error, and the catch below turns it into a result.
                if (args.command.contains("&&"))
                    error("Command may execute only one command at a time. Use multiple tools for multiple commands.")

                // Each entry is split at its first "=" only, so "A=b=c" gives name A and value
                // "b=c", while an entry with no "=" gives a one-element list and raises an error;
                // a repeated name keeps its last value, since associate overwrites, and an empty
                // list gives an empty map.
                val environment = args.environment
                    .map { it.split("=", limit = 2) }
                    .associate { if (it.size != 2) error("Invalid environment variable: $it"); it[0] to it[1] }
                    .toMutableMap()
                val result = feature.execute(args.command, environment, serialization.fromAbsoluteString(args.working_dir))
                logger.info { "Executed command '${args.command}' with output: $result" }
                // The raw result, the command and the query are all passed through; a missing
                // query arrives as null.
                val summarized = transform.transform(result, args.command, args.summarize_query)
                logger.info { "Summarized output: $summarized" }
                Tool.StringResult(summarized)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors from validation, parsing, execution or transformation all end here and
                // reach the caller as a result built from the exception.
                Tool.StringResult(e)
            }
        }

        companion object {
            /**
             * Shared by every instance, with a fixed name rather than one taken from the class.
             */
            private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.exec.tools.ExecuteProcessTool")
        }
    }
}
