package ai.grazie.code.agents.local.graph

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext

/**
 * Leads the output of a node to [toNode] when [condition] holds for it, as [transform] makes it.
 */
class LocalAgentEdge<Output, Next>(
    val toNode: LocalAgentNode<Next, *>,
    private val condition: suspend LocalAgentStageContext.(Output) -> Boolean,
    private val transform: suspend LocalAgentStageContext.(Output) -> Next,
) {
    /** The next node and its input, or null when this edge does not take [output]. */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun forwardUnsafe(context: LocalAgentStageContext, output: Any?): Pair<LocalAgentNode<*, *>, Any?>? {
        val typed = output as Output
        return if (context.condition(typed)) toNode to context.transform(typed) else null
    }
}

/** A node running [body]. */
class LocalAgentSimpleNode<Input, Output>(
    override val name: String,
    private val body: suspend LocalAgentStageContext.(Input) -> Output,
) : LocalAgentNode<Input, Output>() {
    override suspend fun execute(context: LocalAgentStageContext, input: Input): Output = context.body(input)

    override fun toString(): String = name
}

/** An edge from this node to [to] for outputs that pass [condition], changed by [transform]. */
fun <Output, Next> LocalAgentNode<*, Output>.edge(
    to: LocalAgentNode<Next, *>,
    condition: suspend LocalAgentStageContext.(Output) -> Boolean = { true },
    transform: suspend LocalAgentStageContext.(Output) -> Next,
) = addEdge(LocalAgentEdge(to, condition, transform))
