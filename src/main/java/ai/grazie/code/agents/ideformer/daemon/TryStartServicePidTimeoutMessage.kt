/*
 * Fixed log text for a timeout while awaiting the server process PID.
 */
package ai.grazie.code.agents.ideformer.daemon

internal data object TryStartServicePidTimeoutMessage : () -> String {
    override fun invoke(): String = "Timeout while waiting for IdeFormer server process PID"
}
