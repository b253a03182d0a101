package ai.grazie.code.prompt.structure.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The JSON form structured data is shown to and read from a model in: pretty for prompts, lenient
 * when read (unknown keys ignored).
 */
class JsonStructureLanguage {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    fun <T> pretty(value: T, serializer: KSerializer<T>): String = json.encodeToString(serializer, value)

    fun <T> parse(text: String, serializer: KSerializer<T>): T = json.decodeFromString(serializer, extract(text))

    /** The JSON object within the text, e.g. inside a fenced code block. */
    private fun extract(text: String): String {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        return if (start >= 0 && end > start) text.substring(start, end + 1) else text
    }
}
