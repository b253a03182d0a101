package ai.grazie.code.agents

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * A client of an agent whose state holds data of type [T]; [S] is the scope the agent's work runs in.
 */
interface AiAgentClient<T, S : CoroutineScope> {
    val id: AgentId
    val state: StateFlow<AiAgentState<T>>
}
