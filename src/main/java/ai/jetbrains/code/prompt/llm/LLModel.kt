package ai.jetbrains.code.prompt.llm

/**
 * A model by its [id], with the request parameters it accepts.
 */
data class LLModel(val id: String, val capabilities: List<LLMCapability>)

sealed class LLMCapability(val id: String) {
    data object Temperature : LLMCapability("temperature")

    /** Predicted output: the text the answer will mostly repeat. */
    data object Speculation : LLMCapability("speculation")

    /** Tool calling. */
    data object Tools : LLMCapability("tools")

    sealed class Schema(id: String) : LLMCapability(id) {
        sealed class JSON(id: String) : Schema(id) {
            data object Simple : JSON("json-schema-simple")
            data object Full : JSON("json-schema-full")
        }
    }
}
