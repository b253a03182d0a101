/*
 * Builds a new prompt with the same model, id and params, whose messages come from PromptTrimmer.
 */
package ai.grazie.code.agents.micro.base

import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt

internal object PromptTrimmerFactory : (Prompt) -> Prompt {
    override fun invoke(prompt: Prompt): Prompt {
        return prompt(prompt.model, prompt.id, prompt.params, PromptTrimmer(prompt))
    }
}
