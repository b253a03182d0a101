package ai.grazie.code.exec.tools.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * Shortens the output of a command to what a query asks about, so verbose output does not flood
 * the agent's context.
 */
class ExecuteOutputTransformationFeature(private val executor: CodePromptExecutor) : AiCodeFeature {
    /**
     * Without a query the output is returned unchanged and no model is asked.
     */
    suspend fun transform(output: String, command: String, query: String?): String {
        if (query.isNullOrBlank()) return output

        val prompt = prompt(JetBrainsAIModels.Google.flash2_0, id = "code-engine-transform-output") {
            system {
                +"You are responsible for summarizing the output of a command executed in a terminal."
                +"Keep only the information that answers the query, with exact values such as paths, names, numbers and error messages."
                +"If the output holds nothing that answers the query, say so in one sentence."
            }
            user {
                +"Command: $command"
                +"Query: $query"
                +"Output:"
                +output
            }
        }
        return executor.execute(prompt)
    }
}
