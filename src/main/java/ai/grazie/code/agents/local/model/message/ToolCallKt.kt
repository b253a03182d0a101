/*
 * Builds a Signature by parsing a tool call message's content as a JSON object; invalid JSON or
 * non-object content throws.
 */
@file:JvmName("ToolCallKt")

package ai.grazie.code.agents.local.model.message

import ai.jetbrains.code.prompt.message.Message

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

public fun Message.Tool.Call.signature(): ToolCall.Signature = ToolCall.Signature(tool, Json.parseToJsonElement(content).jsonObject)
