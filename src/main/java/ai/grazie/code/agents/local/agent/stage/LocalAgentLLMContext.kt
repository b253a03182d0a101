/*
 * Keeps an agent's prompt and tool list and lets one session at a time work on them. A write
 * session starts from the current values and may replace them or call the executor, and its final
 * values become the context's when its block returns. A read session gets the same two values but
 * cannot change them.
 */
package ai.grazie.code.agents.local.agent.stage

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.PromptBuilder
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The conversation of an agent with its model. Sessions take turns: a write session may change the
 * prompt and ask the model, a read session only looks at it.
 */
class LocalAgentLLMContext(
    internal var tools: List<ToolDescriptor>,
    internal var prompt: Prompt,
    internal val executor: CodePromptExecutor,
) {
    /**
     * Not reentrant: opening a session inside another session's block on this context suspends
     * forever.
     */
    private val mutex = Mutex()

    suspend fun <T> writeSession(block: suspend LocalAgentLLMWriteSession.() -> T): T = mutex.withLock {
        val session = LocalAgentLLMWriteSession(prompt, tools, executor)
        // Written back only on normal return; if the block throws, its prompt and tool changes are
        // lost.
        session.block().also {
            prompt = session.prompt
            tools = session.tools
        }
    }

    suspend fun <T> readSession(block: suspend LocalAgentLLMReadSession.() -> T): T = mutex.withLock {
        LocalAgentLLMReadSession(prompt, tools).block()
    }
}

class LocalAgentLLMReadSession internal constructor(val prompt: Prompt, val tools: List<ToolDescriptor>)

/**
 * Each request adds the model's answer to the prompt.
 */
class LocalAgentLLMWriteSession internal constructor(
    var prompt: Prompt,
    var tools: List<ToolDescriptor>,
    private val executor: CodePromptExecutor,
) {
    fun updatePrompt(body: PromptBuilder.() -> Unit) {
        // Keeps model, id and params with the old messages first, then appends what body adds.
        prompt = prompt(prompt.model, prompt.id, prompt.params) {
            messages(prompt.messages)
            body()
        }
    }

    fun rewritePrompt(rewrite: (Prompt) -> Prompt) {
        prompt = rewrite(prompt)
    }

    suspend fun requestLLM(): Message.Response = executor.execute(prompt, tools).also { add(it) }

    /**
     * Offers the model no tools for this call only; the session's tools list stays as it is.
     */
    suspend fun requestLLMWithoutTools(): Message.Response = executor.execute(prompt, emptyList()).also { add(it) }

    private fun add(response: Message.Response) {
        prompt = prompt.copy(messages = prompt.messages + response)
    }
}
