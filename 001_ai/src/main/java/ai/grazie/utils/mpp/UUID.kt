package ai.grazie.utils.mpp

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A universally unique id, written as its usual text form "123e4567-e89b-12d3-a456-426614174000". */
@Serializable(with = UUID.Serializer::class)
data class UUID(val text: String) {
    override fun toString(): String = text

    object Serializer : KSerializer<UUID> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ai.grazie.utils.mpp.UUID", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.text)

        override fun deserialize(decoder: Decoder): UUID = UUID(decoder.decodeString())
    }
}
