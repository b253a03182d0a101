package ai.grazie.utils.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

/**
 * A JSON object carried as it is, e.g. the parameter schema of a function; it serializes as the
 * object itself.
 */
@Serializable(with = JSONObject.Serializer::class)
class JSONObject(val content: JsonObject) {
    object Serializer : KSerializer<JSONObject> {
        override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

        override fun serialize(encoder: Encoder, value: JSONObject) =
            encoder.encodeSerializableValue(JsonObject.serializer(), value.content)

        override fun deserialize(decoder: Decoder): JSONObject =
            JSONObject(decoder.decodeSerializableValue(JsonObject.serializer()))
    }
}
