package ai.grazie.model.llm.data.stream

/** A chunk of a streamed reply. */
sealed class LLMStreamData {
    abstract val content: String
}

data class LLMStreamText(override val content: String) : LLMStreamData()

/**
 * A chunk of a function call: the first chunk of a call names the function, the later ones
 * (name null) carry the rest of its JSON arguments.
 */
data class LLMStreamFunctionCall(val name: String?, override val content: String) : LLMStreamData()
