/*
 * Looks up fixed dollar prices per input and output token for a set of OpenAI profile IDs, and
 * returns null for any ID it does not list. Callers pass a profile ID to money and get back one
 * LLMPerTokenPricing that holds the input price and the output price, both built from Dollar
 * strings.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricing
import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricingProvider
import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricingProviderMoney
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.utils.mpp.money.Dollar

/**
 * OpenAI Pricing
 *
 * TODO: are reasoning tokens included in output token count?
 */
public object OpenAIPricing : LLMPerTokenPricingProvider, LLMPerTokenPricingProviderMoney<Dollar> {
  /**
   * Each branch matches one or more profile IDs by equality and builds a new pricing value. IDs
   * from other providers, or OpenAI models not listed here, fall through to null, so callers must
   * handle a missing price.
   */
  override fun money(id: LLMProfileID): LLMPerTokenPricing<Dollar>? = when (id) {
    //region Chat
    OpenAIProfileIDs.Chat.GPT4 -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_03"),
      outputTokenPrice = Dollar("0.000_06")
    )
    OpenAIProfileIDs.Chat.GPT4Turbo -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_01"),
      outputTokenPrice = Dollar("0.000_03")
    )
    OpenAIProfileIDs.Chat.GPT4o -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_0025"),
      outputTokenPrice = Dollar("0.000_01")
    )
    OpenAIProfileIDs.Chat.GPT4oMini -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_000_15"),
      outputTokenPrice = Dollar("0.000_000_6")
    )
    OpenAIProfileIDs.Chat.GPT4_5 -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_075"),
      outputTokenPrice = Dollar("0.000_15")
    )
    // Both ChatGPT variants share one branch, so changing this price also changes the 16k profile.
    OpenAIProfileIDs.Chat.ChatGPT, OpenAIProfileIDs.Chat.ChatGPT16k -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_000_5"),
      outputTokenPrice = Dollar("0.000_0015")
    )
    OpenAIProfileIDs.Chat.O1 -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_015"),
      outputTokenPrice = Dollar("0.000_06")
    )
    OpenAIProfileIDs.Chat.O1Mini -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_0011"),
      outputTokenPrice = Dollar("0.000_0044")
    )
    // This branch has the same prices as O1Mini but stays separate, so either model's price can
    // change without touching the other.
    OpenAIProfileIDs.Chat.O3Mini -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_0011"),
      outputTokenPrice = Dollar("0.000_0044")
    )
    //endregion

    //region Completion
    OpenAIProfileIDs.Completion.InstructGPT -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_0015"),
      outputTokenPrice = Dollar("0.000_002")
    )
    //endregion

    //region Embedding
    OpenAIProfileIDs.Embedding.Ada -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_000_1"),
      outputTokenPrice = Dollar.ZERO
    )
    // As with Ada above, the output price is Dollar.ZERO, so only input tokens carry a cost for
    // embedding profiles.
    OpenAIProfileIDs.Embedding.Small -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_000_02"),
      outputTokenPrice = Dollar.ZERO
    )
    // This is the last priced ID; any ID not matched by now gets null.
    OpenAIProfileIDs.Embedding.Large -> LLMPerTokenPricing(
      inputTokenPrice = Dollar("0.000_000_13"),
      outputTokenPrice = Dollar.ZERO
    )
    //endregion

    else -> null
  }
}
