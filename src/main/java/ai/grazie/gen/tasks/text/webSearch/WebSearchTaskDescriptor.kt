/*
 * Names the web-search task and builds its TaskCallData by encoding WebSearchTaskParams to JSON
 * and turning the resulting JSON object into a data holder.
 */
package ai.grazie.gen.tasks.text.webSearch

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

object WebSearchTaskDescriptor : TaskNameDescriptor {
    override val name = TaskName("web-search")

    /**
     * If the encoded params are not a JsonObject, error throws IllegalStateException, so a
     * non-object encoding never reaches asDataHolder.
     */
    fun createCallData(parameters: WebSearchTaskParams) = TaskCallData(
        name = name,
        parameters = Json.encodeToJsonElement<WebSearchTaskParams>(parameters)
            .let { it as? JsonObject ?: error("Serialized `WebSearchTaskParams` is not a JsonObject") }
            .asDataHolder()
    )
}
