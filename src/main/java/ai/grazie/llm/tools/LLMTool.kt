/*
 * Exposes a typed tool to the LLM: the constructor turns the id, description and schema into an
 * LLMFunction, and serialized calls are decoded into Input before they reach process.
 */
package ai.grazie.llm.tools

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.utils.json.JSON
import ai.grazie.utils.json.JSONObject
import ai.grazie.utils.json.schema.WithSerializableSchema

@Deprecated("Outdated api, use LLMFunctionTool")
public abstract class LLMTool<Input>(id: String, description: String, private val schema: WithSerializableSchema<Input>) {
    internal val function = LLMFunction(
        name = id,
        description = description,
        parameters = LLMFunctionParameters(JSONObject(schema.schema))
    )

    public abstract suspend fun process(input: Input): String

    public suspend fun processFromSerialized(input: String): String {
        // The schema's serializer decodes the raw string, so process only ever receives a typed
        // Input value.
        return process(JSON.parse(schema.serializable, input))
    }
}
