/*
 * Thrown when graph execution halts in a node whose output satisfies no outgoing edge condition,
 * naming both.
 */
package ai.grazie.code.agents.local.agent

import ai.grazie.code.agents.local.graph.LocalAgentNode

internal class AgentStuckInTheNodeException(
    node: LocalAgentNode<*, *>,
    output: Any?
) : LocalAgentException(
    "when executing agent graph, stuck in node $node because output $output doesn't match any condition on available edges."
)
