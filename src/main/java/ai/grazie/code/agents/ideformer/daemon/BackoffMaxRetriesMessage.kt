/*
 * Singleton supplier of the fixed text logged once retries run out.
 */
package ai.grazie.code.agents.ideformer.daemon

internal data object BackoffMaxRetriesMessage : () -> String {
    override fun invoke(): String {
        return "Max retry attempts reached. Could not start the service."
    }
}
