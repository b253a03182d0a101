package ai.grazie.code.agents.ideformer.daemon

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the daemon state; each block runs under one mutex and its result becomes the new state.
 */
internal class IdeFormerDaemonStateManager {
    private val mutex = Mutex()
    private var state = IdeFormerDaemonState()

    suspend fun withStateLock(block: suspend IdeFormerDaemonState.() -> IdeFormerDaemonState) {
        mutex.withLock { state = state.block() }
    }

    suspend fun <R> withStateLockResult(block: suspend IdeFormerDaemonState.() -> Pair<IdeFormerDaemonState, R>): R =
        mutex.withLock {
            val (newState, result) = state.block()
            state = newState
            result
        }
}
