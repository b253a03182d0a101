package ai.grazie.model.task.id

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class TaskName(val id: String)

/** Names a task and builds its calls. */
interface TaskNameDescriptor {
    val name: TaskName
}
