package ai.grazie.model.task.id

import kotlinx.serialization.Serializable

/** A variant of a task, e.g. an experiment's prompt. */
@Serializable
@JvmInline
value class TaskTag(val value: String)

/** A task, or a tagged variant of it; the id the gateway calls it by is "name" or "name:tag". */
@Serializable
data class TaskId(val name: TaskName, val tag: TaskTag? = null) {
    val id: String
        get() = if (tag == null) name.id else "${name.id}:${tag.value}"
}
