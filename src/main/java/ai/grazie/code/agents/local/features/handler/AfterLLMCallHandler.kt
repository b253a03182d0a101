package ai.grazie.code.agents.local.features.handler

/**
 * Internal interface for handling an appropriate event for a feature.
 */
public fun interface AfterLLMCallHandler {
    /**
     * Receives the plain-text response of an LLM call made without tools.
     */
    public suspend fun handle(response: String)
}
