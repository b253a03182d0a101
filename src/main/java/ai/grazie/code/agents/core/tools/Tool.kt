package ai.grazie.code.agents.core.tools

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * A tool an agent can call: the model fills in the arguments the descriptor announces, they are
 * decoded with argsSerializer, and the result goes back encoded with resultSerializer.
 */
abstract class Tool<TArgs : Tool.Args, TResult> {
    abstract val argsSerializer: KSerializer<TArgs>
    abstract val resultSerializer: KSerializer<TResult>
    abstract val descriptor: ToolDescriptor

    val name: String
        get() = descriptor.name

    abstract suspend fun execute(args: TArgs): TResult

    /**
     * Marker of a tool's argument class.
     */
    interface Args

    @Serializable
    data class StringResult(val content: String) {
        /**
         * A failed call reports its error to the model as text instead of failing the agent.
         */
        constructor(e: Exception) : this("Error: ${e.message ?: e::class.simpleName}")
    }
}
