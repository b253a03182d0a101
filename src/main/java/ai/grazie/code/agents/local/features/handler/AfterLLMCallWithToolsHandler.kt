/*
 * Single-method callback that receives the structured response of a tool-enabled LLM call.
 */
package ai.grazie.code.agents.local.features.handler

import ai.jetbrains.code.prompt.message.Message

public fun interface AfterLLMCallWithToolsHandler {
    public suspend fun handle(response: Message.Response)
}
