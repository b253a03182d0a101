package ai.grazie.code.exec.model

/**
 * The commands run in a terminal session, oldest first.
 */
interface TerminalHistoryProvider {
    suspend fun history(): List<String>
}
