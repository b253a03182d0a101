package ai.grazie.utils.mpp

/** Standard Base64 (RFC 4648, with padding). */
object Base64 {
    fun decode(text: String): ByteArray = java.util.Base64.getDecoder().decode(text)
}

/** Decodes [text] and reads the bytes as UTF-8. */
fun Base64.decodeToUTF(text: String): String = decode(text).decodeToString()
