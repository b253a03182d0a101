/*
 * Gives dollar prices per token for Alibaba Qwen profiles; code completion is billed at the Qwen
 * Turbo rate, and any other id gets null.
 */
package ai.grazie.llm.provider.alibaba.profile

import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricing
import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricingProvider
import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricingProviderMoney
import ai.grazie.model.llm.profile.AlibabaProfileIDs
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.utils.mpp.money.Dollar

/**
 * Alibaba Pricing, dollars per single token; null for an id not listed.
 */
public object AlibabaPricing : LLMPerTokenPricingProvider, LLMPerTokenPricingProviderMoney<Dollar> {
  /**
   * At these rates, one million Qwen Turbo input tokens cost 0.05 dollars and one million output
   * tokens cost 0.2.
   */
  override fun money(id: LLMProfileID): LLMPerTokenPricing<Dollar>? = when (id) {
    // Code completion is priced as Qwen Turbo.
    AlibabaProfileIDs.Chat.qwenTurbo, AlibabaProfileIDs.Completion.codeCompletion -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_000_05"),
      outputTokenPrice = Dollar("0.000_000_2")
    )
    // For Qwen Plus, an output token costs three times an input token.
    AlibabaProfileIDs.Chat.qwenPlus -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_000_4"),
      outputTokenPrice = Dollar("0.000_001_2")
    )
    // For Qwen Max, an output token costs four times an input token.
    AlibabaProfileIDs.Chat.qwenMax -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_001_6"),
      outputTokenPrice = Dollar("0.000_006_4")
    )
    else -> null
  }
}
