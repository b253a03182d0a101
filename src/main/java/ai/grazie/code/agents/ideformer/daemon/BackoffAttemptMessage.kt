/*
 * Supplies the start-attempt log text on demand, inserting the given attempt label.
 */
package ai.grazie.code.agents.ideformer.daemon

internal class BackoffAttemptMessage(private val attemptStr: String) : () -> String {
    override fun invoke(): String {
        return "Attempting to start service... ($attemptStr)"
    }
}
