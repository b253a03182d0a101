package ai.grazie.model.llm.tokens

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.utils.attributes.Attributes

/** Counts the tokens of a profile's requests and replies with the model's [counter]. */
open class LLMTokenCounter(private val counter: TokenCounter, private val adjuster: Adjuster) {
    /** Corrects a raw count, e.g. for tokens the provider adds. */
    fun interface Adjuster {
        fun adjust(tokens: Int): Int

        companion object {
            val none = Adjuster { it }
        }
    }

    /** A missing text (an assistant's function call) has no tokens. */
    fun count(text: String?): Int = adjuster.adjust(text?.let { counter.count(it) } ?: 0)

    open suspend fun count(message: LLMChatMessage): Int = count(message.content)

    open suspend fun countContextTokens(chat: LLMChat, parameters: Attributes): Int = chat.messages.sumOf { count(it) }

    open suspend fun countCompletionContextTokens(prefix: String, suffix: String, parameters: Attributes?): Int = count(prefix) + count(suffix)

    open suspend fun countGenerationTokens(data: LLMStreamData): Int = count(data.content)
}
