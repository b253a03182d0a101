package ai.grazie.utils.json

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A JSON object, serialized as the object itself. */
@Serializable
@JvmInline
value class JSONObject(val content: JsonObject)
