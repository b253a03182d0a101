package ai.grazie.llm.tools

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.utils.json.JSONObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

public interface WithLLMToolSchema {
    /**
     * The name of the tool.
     */
    public val name: String

    /**
     * What does this tool do?
     */
    public val description: String

    /**
     * Convert this tool to an actual LLMFunction to use in subsequent requests.
     *
     * @return LLMFunction built from the name, description and schema of this tool.
     */
    public fun llmFunction(): LLMFunction {
        // The schema JSON is wrapped as the function's parameters, so the tool's name and
        // description appear both at the top level and inside parameters.
        return LLMFunction(
            name = name,
            description = description,
            parameters = LLMFunctionParameters(
                JSONObject(schema()),
            )
        )
    }

    /**
     * Build a JSON schema for the specific function being described.
     *
     * @return JSON object containing all metadata needed by LLM to understand that function.
     */
    public fun schema(): JsonObject

    /**
     * Build a JSON schema for the specific function being described.
     *
     * @param args Arguments of that function.
     *
     * @return JSON object containing all metadata needed by LLM to understand that function.
     */
    public fun schema(vararg args: LLMToolArgument<*>): JsonObject {
        // Keyed by argument name: if two arguments share a name, the later one replaces the
        // earlier here, though both names still appear in required.
        val properties = args.associate {
            val props = buildMap {
                put("type", JsonPrimitive(it.type))
                put("description", JsonPrimitive(it.description))

                // The enum key is left out when enumValues is null; an empty list still yields an
                // empty enum array.
                it.enumValues?.let {
                    put("enum", JsonArray(it.map { JsonPrimitive(it) }))
                }
            }

            it.name to JsonObject(props)
        }

        // Only RequiredArgument instances are listed. With no arguments this is an empty array
        // rather than a missing key.
        val required = args.filterIsInstance<LLMToolArgument.RequiredArgument<*>>()
            .map { JsonPrimitive(it.name) }

        return JsonObject(
            mapOf(
                "name" to JsonPrimitive(name),
                "description" to JsonPrimitive(description),
                "type" to JsonPrimitive("object"),
                "properties" to JsonObject(properties),
                "required" to JsonArray(required)
            )
        )
    }

    /**
     * Build a JSON schema for the specific function without arguments.
     *
     * @return JSON object containing all metadata needed by LLM to understand that function.
     */
    public fun emptySchema(): JsonObject = schema(*emptyArray<LLMToolArgument<*>>())
}
