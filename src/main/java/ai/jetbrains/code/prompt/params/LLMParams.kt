package ai.jetbrains.code.prompt.params

import kotlinx.serialization.json.JsonObject

/**
 * Parameters of a request; each is sent only when set and when the model can take it.
 *
 * @property speculation the text the answer is expected to mostly repeat (predicted output)
 * @property schema the JSON schema the answer must follow
 */
data class LLMParams(
    val temperature: Double? = null,
    val speculation: String? = null,
    val schema: Schema? = null,
) {
    sealed interface Schema {
        val name: String

        sealed interface JSON : Schema {
            val schema: JsonObject

            data class Simple(override val name: String, override val schema: JsonObject) : JSON

            data class Full(override val name: String, override val schema: JsonObject) : JSON
        }
    }
}
