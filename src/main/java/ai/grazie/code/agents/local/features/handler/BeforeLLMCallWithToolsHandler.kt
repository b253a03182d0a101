package ai.grazie.code.agents.local.features.handler

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.jetbrains.code.prompt.dsl.Prompt

/**
 * Internal interface for handling an appropriate event for a feature.
 */
public fun interface BeforeLLMCallWithToolsHandler {
    /**
     * Receives the prompt together with the tool descriptors offered to the model.
     */
    public suspend fun handle(prompt: Prompt, tools: List<ToolDescriptor>)
}
