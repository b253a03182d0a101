package ai.grazie.model.llm.profile

import kotlinx.serialization.Serializable

/** Id of an LLM profile, prefixed with its provider, e.g. "google-gemini-3-1-flash-lite". */
@Serializable
data class LLMProfileID(val id: String)
