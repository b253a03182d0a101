package ai.grazie.utils.mpp

/** Base64 in its standard alphabet. */
object Base64 {
    fun decode(text: String): ByteArray = java.util.Base64.getDecoder().decode(text)
}

/** The UTF-8 text that [text] encodes in Base64. */
fun Base64.decodeToUTF(text: String): String = decode(text).decodeToString()
