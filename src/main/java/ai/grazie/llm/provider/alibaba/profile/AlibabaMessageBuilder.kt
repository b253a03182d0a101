/*
 * Turns an LLMChat and an optional JSON array of function definitions into one prompt string that
 * uses ChatML-style role markers and a ReAct tool-calling format. buildAlibabaMessage takes the
 * system message, builds an instruction block listing the tools, and folds the chat turns into
 * user and assistant messages. In those messages, function calls and their results become Thought,
 * Action and Observation lines. The instructions are then put in front of the first user message,
 * each message is wrapped in start and end markers, and the string ends with an open assistant
 * turn. Two public helpers count or strip those markers in any text.
 */
package ai.grazie.llm.provider.alibaba.profile

import ai.grazie.model.cloud.exceptions.badRequest
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.utils.json.JSON
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.text.Regex
import kotlin.text.RegexOption

object AlibabaMessageBuilder {
    private const val START = "<|im_start|>"
    private const val END = "<|im_end|>"

    private data class Function(
        val name: String?,
        val description: String?,
        val parameters: String?,
    )

    /**
     * Gives an empty list when the top-level JSON is not an array and drops elements that are not
     * objects. Name and description are read as primitive content, so a JSON null gives null.
     * Parameters keep their raw JSON text whatever its type.
     */
    private fun readJsonFunction(functionsText: String): List<Function> {
        val parsedFunctions = JSON.parseJsonElement(functionsText)

        return if (parsedFunctions is JsonArray) {
            parsedFunctions.mapNotNull { func ->
                if (func is JsonObject) {
                    val name = func["name"]?.jsonPrimitive?.contentOrNull
                    val description = func["description"]?.jsonPrimitive?.contentOrNull
                    val parameters = func["parameters"]?.toString()
                    Function(
                        name = name,
                        description = description,
                        parameters = parameters
                    )
                } else {
                    null
                }
            }
        } else {
            emptyList()
        }
    }

    /**
     * prepareFunctionPart passes the function name as both modelName and nameForHuman, so the name
     * appears twice in each tool line.
     */
    private fun toolString(
        modelName: String,
        modelDescription: String,
        nameForHuman: String,
        parameters: String
    ): String = """
$modelName: Call this tool to interact with the $nameForHuman API. What is the $nameForHuman API useful for? $modelDescription Parameters: $parameters
""".trimIndent()

    private fun reactInstructionString(toolsText: String, toolsNameText: String): String = """
Answer the following questions as best you can. You have access to the following APIs:

$toolsText

Use the following format:

Question: the input question you must answer
Thought: you should always think about what to do
Action: the action to take, should be one of [$toolsNameText]
Action Input: the input to the action
Observation: the result of the action
... (this Thought/Action/Action Input/Observation can be repeated zero or more times)
Thought: I now know the final answer
Final Answer: the final answer to the original input question

Begin!
""".trimIndent()

    /**
     * With null functionsText, or no usable entries, the ReAct instruction is still produced, with
     * an empty tool list and an empty Action choice "[]".
     */
    private fun prepareFunctionPart(functionsText: String?): String {
        val functions = functionsText?.let { readJsonFunction(it) } ?: emptyList()
        val toolsText = functions.map { func -> toolString(func.name ?: "", func.description ?: "", func.name ?: "", func.parameters ?: "") }
        val toolsName = functions.map { func -> func.name ?: "" }

        // Tool lines are separated by blank lines and names by commas; functions "a" and "b" give
        // "Action: ... one of [a, b]".
        return reactInstructionString(toolsText.joinToString("\n\n"), toolsName.joinToString(", "))
    }

    // Folds function results and assistant turns into ReAct-style Thought/Action/Observation text
    @Suppress("MagicNumber")
    private fun prepareChatPart(chat: LLMChat): List<LLMChatMessage> {
        val messageList = mutableListOf<LLMChatMessage>()

        chat.messages.forEachIndexed { idx, message ->
            val role = message.role
            // Strips surrounding newlines and then other whitespace; null content becomes an empty
            // string.
            val content = message.content?.trim('\n')?.trim() ?: ""

            // System messages and any other roles fall to the else branch and are left out here;
            // buildAlibabaMessage adds the system message separately.
            when (role) {
                LLMChatRole.Function -> {
                    // A function result must come right after an assistant entry already in the
                    // output; it is appended to that entry as an Observation line.
                    if (messageList.isNotEmpty() && messageList.last().role == LLMChatRole.Assistant) {
                        val lastAssistantMessage = messageList.last() as LLMChatAssistantMessage
                        val newContent = lastAssistantMessage.content + "\nObservation: $content"
                        messageList[messageList.lastIndex] =
                            LLMChatAssistantMessage(newContent, lastAssistantMessage.functionCall)

                        // When the function result is the last chat message, a trailing "Thought:"
                        // is added so the model goes on reasoning from the observation.
                        if (idx == chat.messages.lastIndex) {
                            messageList[messageList.lastIndex] =
                                LLMChatAssistantMessage(newContent + "\nThought:", lastAssistantMessage.functionCall)
                        }
                    } else {
                        badRequest("Invalid request: Expecting role assistant before role function.")
                    }
                }

                LLMChatRole.Assistant -> {
                    // Because system messages are skipped, only an earlier user message can
                    // satisfy this check.
                    if (messageList.isEmpty()) {
                        badRequest("Invalid request: Expecting role user before role assistant.")
                    }

                    var newContent = content

                    if (message is LLMChatAssistantMessage && message.functionCall != null) {
                        val fName = message.functionCall?.functionName
                        val fArgs = message.functionCall?.content

                        // For example, content "check weather" with call get_weather and args
                        // {"c":1} becomes "Thought: check weather\nAction: get_weather\nAction
                        // Input: {"c":1}".
                        if (!newContent.startsWith("Thought:")) newContent = "Thought: $content"

                        newContent += "\nAction: $fName\nAction Input: $fArgs"
                    } else if (message is LLMChatAssistantMessage && message.functionCall == null) {
                        // An assistant reply without a function call is recorded as the final
                        // answer.
                        newContent = "Thought: I now know the final answer.\nFinal Answer: $content"
                    }

                    // Consecutive assistant turns, including those that follow observations, are
                    // merged into one assistant entry instead of adding a new one.
                    if (messageList.last().role == LLMChatRole.User) {
                        messageList.add(LLMChatAssistantMessage(newContent))
                    } else {
                        val lastAssistantMessage = messageList.last() as LLMChatAssistantMessage
                        messageList[messageList.lastIndex] = LLMChatAssistantMessage(
                            lastAssistantMessage.content + "\n$newContent",
                            lastAssistantMessage.functionCall
                        )
                    }
                }

                LLMChatRole.User -> {
                    messageList.add(LLMChatUserMessage(content))
                }

                else -> Unit
            }
        }

        return messageList
    }

    /**
     * For example, user content "hi" becomes "<|im_start|>user\nhi<|im_end|>\n"; other message
     * types pass through unchanged.
     */
    private fun wrapMessage(message: LLMChatMessage): LLMChatMessage = when (message) {
        is LLMChatUserMessage -> LLMChatUserMessage(START + "user\n" + message.content + END + "\n")
        is LLMChatAssistantMessage -> LLMChatAssistantMessage(START + "assistant\n" + message.content + END + "\n")
        is LLMChatSystemMessage -> LLMChatSystemMessage(START + "system\n" + message.content + END + "\n")
        else -> message
    }

    /**
     * Only the first user message gets the instructions and the "Question: " prefix. If there is
     * no user message, the result is an empty string even though a system message exists.
     */
    private fun buildMessage(messages: List<LLMChatMessage>, instruction: String): String {
        val firstUserMessage = messages.firstOrNull { it is LLMChatUserMessage }

        return firstUserMessage?.let { msg ->
            val index = messages.indexOf(msg)
            val newUserMessage = LLMChatUserMessage(instruction + "\n\nQuestion: " + msg.content)
            val modifiedMessages = messages.toMutableList().apply {
                set(index, newUserMessage)
            }
            val wrappedMessages = modifiedMessages.map { wrapMessage(it) }

            // The trailing assistant header has no end marker, so the model continues by writing
            // the assistant's next turn.
            wrappedMessages.joinToString("") { it.content ?: "" } + START + "assistant\n"
        } ?: ""
    }

    private fun countWordInText(text: String, word: String): Int {
        // Escaping makes the "|" characters in the markers match literally; matching ignores case.
        val regex = Regex(Regex.escape(word), RegexOption.IGNORE_CASE)
        return regex.findAll(text).count()
    }

    fun buildAlibabaMessage(chat: LLMChat, functionsText: String?): String {
        // Only the first system message in the chat is used; without one, a default assistant
        // prompt is used.
        val systemMessage = chat.messages.firstOrNull { it is LLMChatSystemMessage }
            ?: LLMChatSystemMessage("You are a helpful assistant.")

        val instructions = prepareFunctionPart(functionsText)
        val messages = listOf(systemMessage) + prepareChatPart(chat)

        return buildMessage(messages, instructions)
    }

    /**
     * The count is the sum of the start-marker and end-marker occurrences, found
     * case-insensitively.
     */
    fun countSpecialSymbols(text: String): Int {
        return countWordInText(text, START) + countWordInText(text, END)
    }

    /**
     * Unlike countSpecialSymbols, this replacement is case-sensitive.
     */
    fun removeSpecialSymbols(text: String): String = text
        .replace(START, "")
        .replace(END, "")
}
