package ai.grazie.model.task.id

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class TaskName(val id: String) {
    fun tag(tag: TaskTag): TaskId = TaskId(this, tag)
}

/** Names a task and builds its calls. */
interface TaskNameDescriptor {
    val name: TaskName
}
