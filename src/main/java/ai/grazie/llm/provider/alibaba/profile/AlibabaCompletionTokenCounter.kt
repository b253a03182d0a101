/*
 * Counts tokens for chat, completion and streamed generation text with a Qwen completion BPE
 * encoder, which the companion loads from resources. Chat context is the sum of each message's
 * content count. Completion context adds the prefix, the suffix, and the code context and filename
 * taken from the parameters. The base counter is built with Adjuster.none.
 */
package ai.grazie.llm.provider.alibaba.profile

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.nlp.encoder.bpe.alibaba.qwen.BPEQwenCompletionEncoder
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.RootDataLoader

class AlibabaCompletionTokenCounter(counter: TokenCounter) : LLMTokenCounter(
    counter = counter,
    adjuster = Adjuster.none
) {
    companion object : FromResourceProvider<AlibabaCompletionTokenCounter> {
        override suspend fun load(loader: RootDataLoader): AlibabaCompletionTokenCounter {
            return AlibabaCompletionTokenCounter(BPEQwenCompletionEncoder.load(loader))
        }
    }

    override suspend fun countContextTokens(chat: LLMChat, parameters: Attributes): Int {
        // Only message content is counted, so roles and other message fields add nothing, and an
        // empty chat gives 0.
        return chat.messages.sumOf { this.count(it.content) }
    }

    override suspend fun countCompletionContextTokens(prefix: String, suffix: String, parameters: Attributes?): Int {
        // When parameters is null or the value is absent, an empty string is counted in its place.
        val context = parameters?.let { AlibabaParamsHelper.getCodeContext(it) } ?: ""
        val filename = parameters?.let { AlibabaParamsHelper.getCodeFilename(it) } ?: ""

        // The total is four separate counts added together, so the pieces are never joined into
        // one string before encoding.
        var tokens = 0
        tokens += count(prefix)
        tokens += count(suffix)
        tokens += count(context)
        tokens += count(filename)
        return tokens
    }

    override suspend fun countGenerationTokens(data: LLMStreamData): Int {
        return count(data.content)
    }

    override suspend fun count(message: LLMChatMessage): Int {
        return count(message.content)
    }
}
