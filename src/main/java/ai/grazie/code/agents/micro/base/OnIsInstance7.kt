/*
 * Returns true only when the given response is a Message.Tool.Call, false for other subtypes.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.jetbrains.code.prompt.message.Message

private suspend fun LocalAgentStageContext.isToolCall(
    output: Message.Response
): Boolean = output is Message.Tool.Call
