package ai.grazie.model.task

import ai.grazie.model.task.id.TaskName
import ai.grazie.utils.data.DataHolder
import kotlinx.serialization.Serializable

/** A call of the task [name] with its [parameters]. */
@Serializable
data class TaskCallData(val name: TaskName, val parameters: DataHolder)
