package ai.grazie.utils.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Named data, such as a task's parameters, as a JSON object. */
@Serializable
data class DataHolder(val data: JsonObject)

fun JsonObject.asDataHolder(): DataHolder = DataHolder(this)
