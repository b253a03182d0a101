package ai.grazie.code.prompt.structure

import ai.grazie.utils.mpp.LoggerFactory
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message

/** A model's answer read as a structure, with the text it was read from. */
data class StructuredResponse<T>(val structure: T, val raw: String)

private val logger = LoggerFactory.create("ai.grazie.code.prompt.structure.StructuredExecution")

/**
 * Asks once and reads the answer as [structure]; an answer that does not parse fails.
 */
suspend fun <T> CodePromptExecutor.executeStructuredOneShot(prompt: Prompt, structure: StructuredData<T>): StructuredResponse<T> {
    val text = execute(prompt)
    return StructuredResponse(structure.parse(text), text)
}

/**
 * Asks and reads the answer as [structure]; an answer that does not parse is shown to the model
 * with the error, up to [retries] more times.
 */
suspend fun <T> CodePromptExecutor.executeStructured(prompt: Prompt, structure: StructuredData<T>, retries: Int = 2): StructuredResponse<T> {
    var current = prompt
    repeat(retries) {
        val text = execute(current)
        try {
            return StructuredResponse(structure.parse(text), text)
        } catch (e: IllegalArgumentException) {
            logger.warning(e) { "Answer does not parse as ${structure.id}, asking again" }
            current = current.copy(
                messages = current.messages + Message.Assistant(text) +
                    Message.User("The answer does not follow the ${structure.id} format: ${e.message}. Answer again in the ${structure.id} format only.")
            )
        }
    }
    return executeStructuredOneShot(current, structure)
}
