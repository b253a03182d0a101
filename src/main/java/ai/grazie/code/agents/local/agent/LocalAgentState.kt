/*
 * Tracks an agent's iteration count through ActiveProperty, whose check reads isActive, a flag
 * that close sets false for good.
 */
package ai.grazie.code.agents.local.agent

import ai.grazie.code.agents.core.utils.ActiveProperty

internal class LocalAgentState(
    initialIterations: Int = 0
) : AutoCloseable {
    private var isActive = true

    public var iterations: Int by ActiveProperty(initialIterations) { isActive }

    override fun close() {
        isActive = false
    }
}
