/*
 * Start-failure log text; a null exception message appears literally as null.
 */
package ai.grazie.code.agents.ideformer.daemon

internal class BackoffStartFailedMessage(private val attemptStr: String, private val e: Exception) : () -> String {
    override fun invoke(): String {
        return "Service start failed on $attemptStr: ${e.message}"
    }
}
