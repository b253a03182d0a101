/*
 * Serializes a value as a single string using the two conversion lambdas given to the constructor.
 */
package ai.grazie.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a value as one string: [serialize] gives the string, [deserialize] the value back. */
open class StringValueClassSerializer<T>(
    name: String,
    private val deserialize: (String) -> T,
    private val serialize: (T) -> String,
) : KSerializer<T> {
    /**
     * As a primitive STRING descriptor, formats write the value as a plain string.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)

    /**
     * The one-argument call resolves to the `serialize` lambda property, not this two-argument
     * override.
     */
    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(serialize(value))

    /**
     * Likewise calls the `deserialize` lambda on the decoded string.
     */
    override fun deserialize(decoder: Decoder): T = deserialize(decoder.decodeString())
}
