package ai.grazie.utils.mpp

import ai.grazie.utils.StringValueClassSerializer
import kotlinx.serialization.Serializable

/** A universally unique id, written as its usual text form "123e4567-e89b-12d3-a456-426614174000". */
@Serializable(with = UUID.Serializer::class)
data class UUID(val text: String) {
    override fun toString(): String = text

    object Serializer : StringValueClassSerializer<UUID>("ai.grazie.utils.mpp.UUID", ::UUID, UUID::text)
}
