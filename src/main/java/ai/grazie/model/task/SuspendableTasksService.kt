package ai.grazie.model.task

import ai.grazie.model.task.exec.TaskCall
import kotlinx.coroutines.flow.Flow

/** Runs tasks (prompts kept on the server under a task name), streaming the answer. */
interface SuspendableTasksService {
    suspend fun execute(call: TaskCall): Flow<TaskStreamData>
}

/** A chunk of a task's streamed answer. */
data class TaskStreamData(val content: String)
