package ai.grazie.model.llm.profile

import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricing
import ai.grazie.model.llm.credits.Credits
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.utils.mpp.FromResourceProvider

/** Token counting, window and output limits, and per-token prices in credits of a profile. */
class LLMProfileMetadata(
    val tokenCounter: FromResourceProvider<out LLMTokenCounter>,
    val contextWindowSize: Int,
    val maxOutputTokens: Int?,
    val credits: LLMPerTokenPricing<Credits>,
)
