package ai.jetbrains.code.prompt.message

/**
 * One message of a prompt, or the model's reply to it.
 */
sealed interface Message {
    val content: String

    data class System(override val content: String) : Message

    data class User(override val content: String) : Message

    /**
     * What the executor returns for a prompt.
     */
    sealed interface Response : Message

    data class Assistant(override val content: String) : Response
}
