/*
 * Describes the terminal-explain-command task and builds its calls. Schema gives the four
 * parameter keys, and default encodes each argument to JSON under its key.
 */
package ai.grazie.model.task.library.v2.terminal

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskId
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.library.terminal.DeviceMetadata
import ai.grazie.model.task.library.terminal.TerminalHistory
import ai.grazie.model.task.library.terminal.TerminalMetadata

/** Explains a terminal command in the terminal's setting. */
object TerminalExplainCommandTask : TaskNameDescriptor {
    override val name = TaskName("terminal-explain-command")

    object Schema {
        val device = TaskParameters.key<DeviceMetadata>("device")
        val terminal = TaskParameters.key<TerminalMetadata>("terminal")
        val history = TaskParameters.key<TerminalHistory>("history")
        val command = TaskParameters.key<String>("command")
    }

    /**
     * The call goes to the untagged task, so its gateway id is plain terminal-explain-command. The
     * key names device, terminal, history and command become the field names of the call's JSON
     * object.
     */
    fun default(device: DeviceMetadata, terminal: TerminalMetadata, history: TerminalHistory, command: String) = TaskCall(
        task = TaskId(name),
        parameters = TaskParameters.build {
            add(Schema.device, device)
            add(Schema.terminal, terminal)
            // The history holds the last commands, oldest first.
            add(Schema.history, history)
            add(Schema.command, command)
        }
    )
}
