/*
 * Single-method callback that receives a ToolCall.Signature to handle.
 */
package ai.grazie.code.agents.local.features.handler

import ai.grazie.code.agents.local.model.message.ToolCall

public fun interface BeforeToolCallHandler {
    public suspend fun handle(tool : ToolCall.Signature)
}
