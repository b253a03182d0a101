package ai.grazie.nlp.encoder

/** Bytes usable as a map key: equal when their contents are equal. */
class ByteArrayKey(val bytes: ByteArray) {
    private val hash = bytes.contentHashCode()

    override fun equals(other: Any?): Boolean = other is ByteArrayKey && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = hash
}

/** The UTF-8 bytes of this string as a key. */
fun String.toByteArrayKey(): ByteArrayKey = ByteArrayKey(encodeToByteArray())
