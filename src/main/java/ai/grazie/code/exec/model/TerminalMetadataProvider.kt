package ai.grazie.code.exec.model

/**
 * The shell, current folder, user and home folder of a terminal session.
 */
interface TerminalMetadataProvider<Path> {
    suspend fun shell(): String

    suspend fun current(): Path

    suspend fun user(): String

    suspend fun userhome(): Path
}
