package ai.grazie.model.llm.chat.function

import ai.grazie.utils.json.JSONObject
import kotlinx.serialization.Serializable

/** A function the model may call, with the JSON schema of its parameters. */
@Serializable
data class LLMFunction(val name: String, val description: String, val parameters: LLMFunctionParameters)

@Serializable
@JvmInline
value class LLMFunctionParameters(val schema: JSONObject)
