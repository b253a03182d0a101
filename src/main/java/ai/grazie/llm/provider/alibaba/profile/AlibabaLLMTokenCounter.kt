package ai.grazie.llm.provider.alibaba.profile

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.nlp.encoder.bpe.alibaba.qwen.BPEQwenCompletionEncoder
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.RootDataLoader

/**
 * Counts the tokens of the Qwen chat prompt as AlibabaMessageBuilder builds it: each ChatML marker
 * is one token, the rest goes through the Qwen BPE encoder.
 */
class AlibabaLLMTokenCounter(counter: TokenCounter) : LLMTokenCounter(
    counter = counter,
    adjuster = Adjuster.none
) {
    companion object : FromResourceProvider<AlibabaLLMTokenCounter> {
        override suspend fun load(loader: RootDataLoader): AlibabaLLMTokenCounter {
            return AlibabaLLMTokenCounter(BPEQwenCompletionEncoder.load(loader))
        }
    }

    override suspend fun countContextTokens(chat: LLMChat, parameters: Attributes): Int {
        val functions = (parameters[LLMParameters.functions] as? Attributes.Value.Json)?.value
        val prompt = AlibabaMessageBuilder.buildAlibabaMessage(chat, functions)
        return AlibabaMessageBuilder.countSpecialSymbols(prompt) + count(AlibabaMessageBuilder.removeSpecialSymbols(prompt))
    }
}
