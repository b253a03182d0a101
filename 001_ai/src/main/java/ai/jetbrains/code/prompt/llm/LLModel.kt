package ai.jetbrains.code.prompt.llm

/**
 * A language model, known by its id.
 */
data class LLModel(val id: String)

object JetBrainsAIModels {
    object Google {
        val flash2_0: LLModel = LLModel("google-gemini-2.0-flash")
    }
}
