/*
 * Singleton supplier of the fixed warning text about a forced daemon kill.
 */
package ai.grazie.code.agents.ideformer.daemon

internal data object DaemonKillMessage : () -> String {
    override fun invoke(): String {
        return "IdeFormer daemon did not exit gracefully, killing..."
    }
}
