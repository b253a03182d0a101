/*
 * Unchecked cast to Message.Assistant; a response of another subtype throws ClassCastException at
 * runtime.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.jetbrains.code.prompt.message.Message

private suspend fun LocalAgentStageContext.asAssistant(
    it: Message.Response
): Message.Assistant = it as Message.Assistant
