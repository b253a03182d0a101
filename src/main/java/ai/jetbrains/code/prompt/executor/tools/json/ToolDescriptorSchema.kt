/*
 * Turns a tool descriptor into a JSON schema. Each parameter becomes a property whose type name
 * and optional description come from its parameter type.
 */
package ai.jetbrains.code.prompt.executor.tools.json

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The JSON schema of the tool's arguments: an object with one property per parameter, the required
 * ones listed under "required".
 */
fun ToolDescriptor.toJSONSchema(): JsonObject = buildJsonObject {
    put("type", "object")
    putJsonObject("properties") {
        // Required parameters come first, then optional ones. If two share a name, the later put
        // replaces the earlier property.
        for (parameter in requiredParameters + optionalParameters) {
            put(parameter.name, parameter.type.toJSONSchema(parameter.description))
        }
    }
    putJsonArray("required") { requiredParameters.forEach { add(it.name) } }
}

private fun ToolParameterType.toJSONSchema(description: String?): JsonObject = buildJsonObject {
    put("type", name)
    if (description != null) put("description", description)
    // A list type nests its item type's schema under items, with no description; a list of lists
    // recurses once more.
    if (this@toJSONSchema is ToolParameterType.List) put("items", itemsType.toJSONSchema(null))
}
