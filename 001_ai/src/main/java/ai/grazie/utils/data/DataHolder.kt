package ai.grazie.utils.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Named data handed to a task, as a JSON object. */
@Serializable
@JvmInline
value class DataHolder(val json: JsonObject)

fun JsonObject.asDataHolder(): DataHolder = DataHolder(this)
