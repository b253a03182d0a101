package ai.grazie.code.agents

/**
 * Where an agent client is: working on [data], at the step [label] names.
 */
sealed class AiAgentState<out T> {
    abstract val data: T

    data class InProgress<T>(override val data: T, val label: String) : AiAgentState<T>()
}
