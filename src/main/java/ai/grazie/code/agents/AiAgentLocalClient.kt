/*
 * Provides a base for agents that run locally: it keeps the agent's state in a flow and streams
 * LLM output through a call that each subclass supplies. requestLLM collects that stream,
 * appending text chunks to one growing response and turning named function calls into chat
 * messages in arrival order. It can pass the partial text to onUpdate no more often than the
 * throttle allows. Anything thrown while streaming is returned as a failed Result.
 */
package ai.grazie.code.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.llm.tools.LLMAgentTool
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.Clock

/**
 * Base class for locally runnable AI agents.
 *
 * @param id The unique identifier for this agent.
 * @param tools The list of tools available to this agent.
 * @param client The API gateway client for communication with LLMs.
 */
abstract class AiAgentLocalClient<T, S : CoroutineScope, P : Prompt<P>>(
    override val id: AgentId,
    initialState: T,
    val tools: List<LLMAgentTool<T>>,
    private val client: SuspendableAPIGatewayClient
) : AiAgentClient<T, S> {
    /**
     * Observers see this in-progress "Initial" state before any request runs.
     */
    override val state: MutableStateFlow<AiAgentState<T>> =
        MutableStateFlow(AiAgentState.InProgress(initialState, "Initial"))

    /**
     * Calls the LLM with the given prompt and streams its response.
     */
    abstract suspend fun callLLMWithFunctions(client: SuspendableAPIGatewayClient, prompt: P): Flow<LLMStreamData>

    data class EventDescriptor(val eventContent: String, val history: List<LLMChatMessage>)
    // Helpers for prompting

    suspend fun requestLLM(
        prompt: P,
        throttle: Duration = 0.seconds,
        onUpdate: suspend (String) -> Unit = {}
    ): Result<EventDescriptor> {
        val partialResponse = StringBuilder()
        val messages = mutableListOf<LLMChatMessage>()

        // The clock starts when the call begins, so an update can fire only after more than
        // throttle has passed. For example, with throttle 1s and chunks at 0.4s, 1.2s, 1.8s and
        // 2.5s, updates fire at 1.2s and 2.5s only.
        var lastEvent = Clock.System.now()

        return runCatching {
            callLLMWithFunctions(client, prompt)
                .collect {
                    when (it) {
                        is LLMStreamFunctionCall -> {
                            // A function call with a null name is dropped.
                            messages += LLMChatFunctionMessage(it.name ?: return@collect, it.content)
                        }

                        is LLMStreamText -> {
                            partialResponse.append(it.content)
                            lastEvent.let { previous ->
                                val now = Clock.System.now()
                                // The comparison is strict, so chunks at the end of the stream may
                                // never reach onUpdate, but they are still in the returned text.
                                if (now - previous > throttle) {
                                    lastEvent = now
                                    onUpdate(partialResponse.toString())
                                }
                            }
                        }
                    }
                }

            EventDescriptor(partialResponse.toString(), messages)
        }
    }
}
