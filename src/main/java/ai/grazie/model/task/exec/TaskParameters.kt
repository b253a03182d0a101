package ai.grazie.model.task.exec

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.serializer

/** The named parameters of a task call, as a JSON object. */
data class TaskParameters(val data: JsonObject) {
    /** A parameter [name] of type [T]. */
    class Key<T>(val name: String, val serializer: KSerializer<T>)

    class Builder {
        private val values = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()

        fun <T> add(key: Key<T>, value: T) {
            values[key.name] = Json.encodeToJsonElement(key.serializer, value)
        }

        fun build(): TaskParameters = TaskParameters(buildJsonObject { values.forEach { (name, value) -> put(name, value) } })
    }

    companion object {
        fun build(init: Builder.() -> Unit): TaskParameters = Builder().apply(init).build()

        inline fun <reified T> key(name: String): Key<T> = Key(name, serializer())
    }
}

/** A call of [task] with [parameters]. */
data class TaskCall(val task: ai.grazie.model.task.id.TaskId, val parameters: TaskParameters)
