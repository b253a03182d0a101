package ai.grazie.code.agents.ideformer.daemon

/**
 * What is known of the running daemon; all null when none runs.
 */
public data class IdeFormerDaemonState(
    val processPid: Long? = null,
    val serverProcessPid: Long? = null,
    val serverPort: Int? = null,
    val localAuthToken: String? = null,
)
