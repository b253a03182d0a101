/*
 * Converts ProxyConfiguration values to and from serialized form. The two singleton variants are
 * written as their bare simple class names, and any other variant is encoded by its own generated
 * serializer. Decoding reads only a string, so it can rebuild just those two singletons.
 */
package ai.grazie.code.agents.ideformer.serialization

import ai.grazie.code.agents.ideformer.connection.auth.ProxyConfiguration
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

internal object ProxyConfigurationSerializer : KSerializer<ProxyConfiguration> {
    /**
     * The descriptor declares no elements; encoding bypasses it by writing a plain string or by
     * delegating.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ProxyConfiguration")

    /**
     * For example, DirectProxy is written as the string "DirectProxy".
     */
    override fun serialize(encoder: Encoder, value: ProxyConfiguration) {
        @OptIn(InternalSerializationApi::class)
        when (value) {
            is ProxyConfiguration.AutoDetectProxy, ProxyConfiguration.DirectProxy ->
                encoder.encodeString(value::class.simpleName!!)

            else -> @Suppress("UNCHECKED_CAST")
            (value::class.serializer() as KSerializer<ProxyConfiguration>).serialize(encoder, value)
        }
    }

    override fun deserialize(decoder: Decoder): ProxyConfiguration {
        // Any string other than the two simple class names, including output from the delegating
        // branch, ends in a SerializationException.
        val value = decoder.decodeString()
        return when (value) {
            ProxyConfiguration.AutoDetectProxy::class.simpleName -> ProxyConfiguration.AutoDetectProxy
            ProxyConfiguration.DirectProxy::class.simpleName -> ProxyConfiguration.DirectProxy
            else -> throw SerializationException("Deserialization is not supported for $value")
        }
    }
}
