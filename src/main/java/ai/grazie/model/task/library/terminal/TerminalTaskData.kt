package ai.grazie.model.task.library.terminal

import kotlinx.serialization.Serializable

/** The machine a terminal runs on. */
@Serializable
data class DeviceMetadata(val os: String, val architecture: String)

/** The shell, current folder, user and home folder of a terminal. */
@Serializable
data class TerminalMetadata(val shell: String, val cwd: String, val user: String, val home: String)

/** The last commands run in a terminal, oldest first. */
@Serializable
data class TerminalHistory(val history: List<String>)
