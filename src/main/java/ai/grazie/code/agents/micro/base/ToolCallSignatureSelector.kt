/*
 * Provides a suspend lambda, run with a stage context as receiver, that turns a tool call message
 * into its ToolCall.Signature using the signature extension.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.model.message.ToolCall
import ai.grazie.code.agents.local.model.message.signature
import ai.jetbrains.code.prompt.message.Message

internal object ToolCallSignatureSelector {
    val invoke: suspend LocalAgentStageContext.(Message.Tool.Call) -> ToolCall.Signature = { call ->
        call.signature()
    }
}
