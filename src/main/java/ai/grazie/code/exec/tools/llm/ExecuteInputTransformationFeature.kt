/*
 * Rewrites a shell command written for a sandbox working directory so that it runs against the
 * real directory, by asking a language model for a structured reply. transform builds a prompt
 * with system rules and a user message holding both directory paths and the command. It sends the
 * prompt through the executor with a JSON schema taken from the nested Result type, logs the
 * decoded reply and returns its command field.
 */
package ai.grazie.code.exec.tools.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.structure.StructuredData
import ai.grazie.code.prompt.structure.executeStructured
import ai.grazie.utils.mpp.LoggerFactory
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.params.LLMParams

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class ExecuteInputTransformationFeature(private val executor: CodePromptExecutor) : AiCodeFeature {
    companion object {
        private val logger = LoggerFactory.create("ai.grazie.code.exec.tools.llm.ExecuteInputTransformationFeature")
    }

    @Serializable
    @SerialName("Result")
    private data class Result(
        val command: String
    ) {
        companion object {
            /**
             * The key pairs the serial name "Result" with the field command, and gives the model a
             * description of that field.
             */
            val descriptions = mapOf("Result.command" to "The rewritten command.")

            /**
             * Built once in the companion. Its schema goes into the prompt's LLMParams, and the
             * same structure is then used to decode the reply, so both sides agree on one shape.
             */
            val structure = StructuredData.createJsonStructure(
                "Result",
                serializer(),
                descriptions = descriptions,
            )
        }
    }

    suspend fun transform(input: String, workingSandboxDir: String, realWorkingDir: String): String {
        val prompt = prompt(
            JetBrainsAIModels.Google.flash2_0,
            id = "code-engine-transform-input-command",
            params = LLMParams(schema = Result.structure.schema),
        ) {
            // The rules drop cd because the executor does not support it, and ask for plain output
            // with no screen redraws.
            system {
                markdown {
                    +"You are responsible for transforming the input command into valid form for sandboxed environment."
                    +"The input command you have been provided with is created based on the filesystem that has working dir at $workingSandboxDir."
                    +"The real filesystem path for that working dir is $realWorkingDir."
                    +"You have to rework the input command to make it work in the real environment, so paths will use real filesystem paths, not sandboxed ones."
                    +"You also need to make sure that the command is valid and executable."
                    +"Drop all 'cd', if necessary rewrite the command so it points to specific path. Executor do not support 'cd' command."
                    +"Make sure that the command is 'plain' -- if necessary add arguments that will make it output plain console results, without dynamics and screen overwrites."
                    +"You must output ONLY the command"
                }
            }

            user {
                    markdown {
                        +"Working dir in sandbox: $workingSandboxDir"
                        +"Real folder for that working dir: $realWorkingDir"

                        // The command sits in its own code block, kept apart from the two path
                        // lines above it.
                        codeblock(input)
                    }
                }
        }

        // The reply is decoded into Result using the structure whose schema was sent with the
        // prompt.
        val result = executor.executeStructured(prompt, Result.structure)

        // The message logs the whole decoded Result, not only the command string.
        logger.info { "Transformed input '$input' into '${result.structure}'" }
        return result.structure.command
    }
}
