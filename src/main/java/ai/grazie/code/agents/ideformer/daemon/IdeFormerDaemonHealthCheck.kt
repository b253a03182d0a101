/*
 * Checks the known daemon state inside a coroutine scope and returns the state to keep, paired
 * with Unit. The state is unchanged when no port is known or the service still runs; otherwise the
 * result is a fresh state from a backoff restart.
 */
package ai.grazie.code.agents.ideformer.daemon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

context(manager: IdeFormerDaemonManager)
internal suspend fun IdeFormerDaemonState.restartDaemonIfUnhealthy(scope: CoroutineScope): Pair<IdeFormerDaemonState, Unit> {
    if (serverPort == null) {
        manager.logger.warning {
            """
                |IdeFormer daemon is not supposed to be running (port is null in known state),
                |but healthcheck is running. Cancelling healthcheck...
            """.trimMargin()
        }
        // Stops the scope this check runs in, so no further checks follow.
        scope.cancel()
        return this to Unit
    }

    if (manager.isServiceRunning(this)) {
        return this to Unit
    }

    logger@ run { manager.logger.warning { "IdeFormer daemon is not running, restarting..." } }
    manager.tryStopService(this)

    // The daemon was found dead: restart it on the port it was known to use
    return manager.tryStartServiceWithBackoff(this, serverPort!!) to Unit
}
