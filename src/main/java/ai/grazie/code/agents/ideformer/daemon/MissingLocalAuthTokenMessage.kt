/*
 * Fixed log text for a missing local auth token.
 */
package ai.grazie.code.agents.ideformer.daemon

internal data object MissingLocalAuthTokenMessage : () -> String {
    override fun invoke(): String {
        return "Cannot find local auth token. Stopping the process..."
    }
}
