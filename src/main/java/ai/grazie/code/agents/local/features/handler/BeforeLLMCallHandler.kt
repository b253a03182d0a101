package ai.grazie.code.agents.local.features.handler

import ai.jetbrains.code.prompt.dsl.Prompt

/**
 * Internal interface for handling an appropriate event for a feature.
 */
public fun interface BeforeLLMCallHandler {
    /**
     * Receives the prompt of an LLM call made without tools.
     */
    public suspend fun handle(prompt: Prompt)
}
