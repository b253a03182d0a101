/*
 * Asks a task service to explain a shell command and streams back the answer text. explain
 * collects the OS and architecture, the shell, working directory, user and home directory, and
 * recent terminal history. It packs these with the command into a TerminalExplainCommandTask call.
 * Without a tag it uses the task's default call; with a tag it builds a tagged TaskCall carrying
 * the same four parameters. Every emitted chunk is reduced to its content string.
 */
package ai.grazie.code.features.terminal

import ai.grazie.code.exec.model.DeviceMetadataProvider
import ai.grazie.code.exec.model.TerminalHistoryProvider
import ai.grazie.code.exec.model.TerminalMetadataProvider
import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.terminal.utils.historyForTasks
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.library.terminal.DeviceMetadata
import ai.grazie.model.task.library.terminal.TerminalHistory
import ai.grazie.model.task.library.terminal.TerminalMetadata
import ai.grazie.model.task.library.v2.terminal.TerminalExplainCommandTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Path is left generic because paths are used only through string templates, which rely on their
 * toString.
 */
class TerminalExplainCommandFeature<Path>(
    private val device: DeviceMetadataProvider,
    private val history: TerminalHistoryProvider,
    private val metadata: TerminalMetadataProvider<Path>,
    private val executor: SuspendableTasksService,
    private val tag: TaskTag? = null,
) : AiCodeFeature {
    /**
     * Returns the executor's flow of results with each one mapped to its content, so callers
     * receive text pieces as they arrive.
     */
    suspend fun explain(text: String): Flow<String> {
        val deviceMetadata = DeviceMetadata(
            os = device.os().display,
            architecture = device.architecture().display,
        )
        // Working directory and home directory become strings through templates, so a Path's
        // toString output is what gets sent.
        val terminalMetadata = TerminalMetadata(
            shell = metadata.shell(),
            cwd = "${metadata.current()}",
            user = metadata.user(),
            home = "${metadata.userhome()}",
        )
        val terminalHistory = TerminalHistory(
            history = historyForTasks(history, 2),
        )
        return executor.execute(
            if (tag == null) {
                TerminalExplainCommandTask.default(
                    device = deviceMetadata,
                    terminal = terminalMetadata,
                    history = terminalHistory,
                    command = text,
                )
            } else {
                // Each parameter is added by hand against the task schema here. Keep these four in
                // step with the arguments given to default, or tagged and untagged requests will
                // diverge.
                TaskCall(
                    task = TerminalExplainCommandTask.name.tag(tag),
                    parameters = TaskParameters.build {
                        add(TerminalExplainCommandTask.Schema.device, deviceMetadata)
                        add(TerminalExplainCommandTask.Schema.terminal, terminalMetadata)
                        add(TerminalExplainCommandTask.Schema.history, terminalHistory)
                        add(TerminalExplainCommandTask.Schema.command, text)
                    }
                )
            }
        ).map { it.content }
    }
}
