/*
 * Fixed log text announcing daemon shutdown, shared as one singleton.
 */
package ai.grazie.code.agents.ideformer.daemon

internal data object ShuttingDownDaemonMessage : () -> String {
    override fun invoke(): String {
        return "Shutting down IdeFormer daemon"
    }
}
