package ai.grazie.model.llm.bdg.pricing

import ai.grazie.model.llm.credits.Credits
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.utils.mpp.money.Dollar

/** The price of one input and of one output token. */
data class LLMPerTokenPricing<M>(val inputTokenPrice: M, val outputTokenPrice: M)

interface LLMPerTokenPricingProvider {
    /** Prices in credits, a credit for each dollar of the provider's prices; null for an id it doesn't price. */
    fun credits(id: LLMProfileID): LLMPerTokenPricing<Credits>? = (this as? LLMPerTokenPricingProviderMoney<*>)?.money(id)?.let {
        LLMPerTokenPricing(Credits(it.inputTokenPrice.amount.toDouble()), Credits(it.outputTokenPrice.amount.toDouble()))
    }
}

interface LLMPerTokenPricingProviderMoney<M : Dollar> {
    fun money(id: LLMProfileID): LLMPerTokenPricing<M>?
}
