package ai.grazie.code.agents.local.agent.stage

import ai.grazie.code.agents.local.agent.AgentStuckInTheNodeException
import ai.grazie.code.agents.local.agent.LocalAgentException
import ai.grazie.code.agents.local.graph.LocalAgentNode

/**
 * A graph of nodes run from [start] to [finish]: each node's output goes along the first of its
 * edges that takes it. Every node run counts against the agent's iteration budget.
 */
class LocalAgentStage(
    val name: String,
    val start: LocalAgentNode<*, *>,
    val finish: LocalAgentNode<*, *>,
) {
    suspend fun execute(context: LocalAgentStageContext, input: Any?): Any? {
        var node: LocalAgentNode<*, *> = start
        var current = input
        while (true) {
            if (context.state.iterations >= context.config.maxAgentIterations) {
                throw LocalAgentException("Agent stage $name reached the maximum of ${context.config.maxAgentIterations} iterations")
            }
            context.state.iterations++
            val output = node.executeUnsafe(context, current)
            if (node === finish) return output
            val (next, forwarded) = node.edges.firstNotNullOfOrNull { it.forwardUnsafe(context, output) }
                ?: throw AgentStuckInTheNodeException(node, output)
            node = next
            current = forwarded
        }
    }
}
