/*
 * Lazy log text naming the pid of the given process.
 */
package ai.grazie.code.agents.ideformer.daemon

internal class DaemonStartedMessage(
    private val process: Process,
) : () -> String {

    override fun invoke(): String = "IdeFormer daemon started, PID: ${process.pid()}"
}
