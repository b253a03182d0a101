/*
 * Supplies log text, built only when invoked, saying the daemon already runs, with both process
 * ids read from the state.
 */
package ai.grazie.code.agents.ideformer.daemon

internal class AlreadyRunningDaemonMessage(
    private val state: IdeFormerDaemonState,
) : () -> String {

    override fun invoke(): String {
        val (daemonPid, serverPid) = state.processPid to state.serverProcessPid
        return "IdeFormer daemon is already running (daemon pid = $daemonPid, server pid = $serverPid)"
    }
}
