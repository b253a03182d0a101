/*
 * Exposes a suspend lambda, run with a stage context as receiver, that returns an assistant
 * message's text content.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.jetbrains.code.prompt.message.Message

internal object AssistantContentSelector {
    val invoke: suspend LocalAgentStageContext.(Message.Assistant) -> String = { assistant ->
        assistant.content
    }
}
