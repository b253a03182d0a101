/*
 * Defines a graph node that owns its outgoing edges and a typed execute step; executeUnsafe
 * accepts an untyped input, casts it to Input and runs execute between the pipeline's before and
 * after node hooks.
 */
package ai.grazie.code.agents.local.graph

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext

public abstract class LocalAgentNode<Input, Output> {
    private var _edges: List<LocalAgentEdge<Output, *>> = emptyList()
    val edges: List<LocalAgentEdge<Output, *>>
        get() = _edges

    abstract val name: String

    open fun addEdge(edge: LocalAgentEdge<Output, *>) {
        // Builds a new list instead of mutating the old one, so lists already read through edges
        // stay unchanged.
        _edges = _edges + edge
    }

    abstract suspend fun execute(context: LocalAgentStageContext, input: Input): Output

    // Runs the node with an untyped input, notifying the pipeline before and after execution
    internal suspend fun executeUnsafe(context: LocalAgentStageContext, input: Any?): Any? {
        with(context.pipeline) {
            onBeforeNode(node = this@LocalAgentNode, context, input)

            @Suppress("UNCHECKED_CAST")
            val out = execute(context, input = input as Input)

            onAfterNode(node = this@LocalAgentNode, context, input, output = out)

            return out
        }
    }
}
