/*
 * Supplies the success log text naming the attempt label it was given.
 */
package ai.grazie.code.agents.ideformer.daemon

internal class BackoffStartedMessage(private val attemptStr: String) : () -> String {
    override fun invoke(): String {
        return "Service started successfully on $attemptStr"
    }
}
