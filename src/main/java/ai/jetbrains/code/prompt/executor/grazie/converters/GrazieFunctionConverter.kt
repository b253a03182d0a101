/*
 * Maps a tool descriptor to a function with the same name and description. Its parameters are the
 * descriptor's JSON schema, wrapped in a JSON object.
 */
package ai.jetbrains.code.prompt.executor.grazie.converters

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.utils.json.JSONObject
import ai.jetbrains.code.prompt.executor.tools.json.toJSONSchema

public fun ToolDescriptor.toLLMFunction(): LLMFunction = LLMFunction(
    name = name,
    description = description,
    parameters = LLMFunctionParameters(JSONObject(this@toLLMFunction.toJSONSchema()))
)
