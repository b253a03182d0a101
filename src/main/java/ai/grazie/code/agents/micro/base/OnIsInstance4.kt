/*
 * Casts a response to Message.Tool.Call; any other subtype throws ClassCastException, so check
 * first.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.jetbrains.code.prompt.message.Message

private suspend fun LocalAgentStageContext.asToolCall(
    it: Message.Response
): Message.Tool.Call = it as Message.Tool.Call
