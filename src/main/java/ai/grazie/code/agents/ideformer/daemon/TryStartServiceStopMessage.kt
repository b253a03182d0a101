/*
 * When invoked, appends a stop notice to the given error text.
 */
package ai.grazie.code.agents.ideformer.daemon

internal class TryStartServiceStopMessage(private val error: String) : () -> String {
    override fun invoke(): String {
        return "$error. Stopping the process..."
    }
}
