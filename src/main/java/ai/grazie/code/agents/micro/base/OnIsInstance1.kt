/*
 * Reports whether a response is a Message.Assistant; any other Message.Response subtype yields
 * false.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.jetbrains.code.prompt.message.Message

private suspend fun LocalAgentStageContext.isAssistant(
    output: Message.Response
): Boolean = output is Message.Assistant
