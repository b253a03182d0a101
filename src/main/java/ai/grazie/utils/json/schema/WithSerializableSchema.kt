package ai.grazie.utils.json.schema

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

/** A type's JSON schema together with the serializer that reads and writes its values. */
interface WithSerializableSchema<T> {
    val schema: JsonObject
    val serializable: KSerializer<T>
}
