/*
 * Applies compressSession(result) as a session write, then rewrites the prompt with
 * compressRewrite and logs the outcome.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.model.message.ToolCall

suspend fun LocalAgentStageContext.compress(result: ToolCall.Result) {
    llm.writeSession(compressSession(result))
    // Runs after the first write, so the rewrite works on the session that write produced.
    llm.writeSession { rewritePrompt(compressRewrite) }

    llm.readSession { MicroAgentBase.logger.info { "Sending rewritten chat: ${prompt}" } }
}
