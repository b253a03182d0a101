package ai.grazie.code.agents.ideformer.serialization

import ai.grazie.code.agents.ideformer.connection.IdeFormerClient
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Lets a client stand where a serializable type is asked for; a live connection has no serial
 * form, so encoding or decoding one fails.
 */
internal object IdeFormerClientFakeSerializer : KSerializer<IdeFormerClient> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("IdeFormerClient")

    override fun serialize(encoder: Encoder, value: IdeFormerClient) {
        throw SerializationException("IdeFormerClient can't be serialized")
    }

    override fun deserialize(decoder: Decoder): IdeFormerClient {
        throw SerializationException("IdeFormerClient can't be deserialized")
    }
}
