/*
 * Single-method callback that receives a ToolCall.Result to handle.
 */
package ai.grazie.code.agents.local.features.handler

import ai.grazie.code.agents.local.model.message.ToolCall

public fun interface AfterToolCallHandler {
    public suspend fun handle(result: ToolCall.Result)
}
