package ai.grazie.utils.json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

/**
 * JSON reading and writing. [Default] (and the companion, so `JSON.parse(...)` works too) ignores
 * unknown keys, so replies carrying newer fields still parse.
 */
abstract class JSON(@PublishedApi internal val json: Json) {
    object Default : JSON(defaultJson)

    companion object : JSON(defaultJson)

    fun <T> parse(deserializer: DeserializationStrategy<T>, string: String): T = json.decodeFromString(deserializer, string)

    fun parseJsonElement(string: String): JsonElement = json.parseToJsonElement(string)

    fun <T> string(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)

    inline fun <reified T> string(value: T): String = string(json.serializersModule.serializer<T>(), value)
}

private val defaultJson = Json { ignoreUnknownKeys = true }
