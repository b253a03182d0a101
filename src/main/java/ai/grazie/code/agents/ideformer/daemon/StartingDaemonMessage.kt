package ai.grazie.code.agents.ideformer.daemon

/**
 * Lazy log text announcing that a new daemon is starting.
 */
internal val StartingDaemonMessage: () -> String = {
    "Starting new IdeFormer daemon"
}
