package ai.jetbrains.code.prompt.message

/**
 * A message of a prompt. What the model answers is a [Response]: text ([Assistant]) or a call of a
 * tool ([Tool.Call]) whose content is the JSON of its arguments.
 */
sealed interface Message {
    val content: String

    sealed interface Response : Message

    data class System(override val content: String) : Message

    data class User(override val content: String) : Message

    data class Assistant(override val content: String) : Response

    sealed interface Tool : Message {
        val tool: String

        data class Call(override val tool: String, override val content: String) : Tool, Response

        data class Result(override val tool: String, override val content: String) : Tool
    }
}
