package ai.grazie.model.llm.bdg.pricing

import ai.grazie.model.llm.credits.Credits
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.utils.mpp.money.Money

/** The price of one input and of one output token. */
data class LLMPerTokenPricing<M>(val inputTokenPrice: M, val outputTokenPrice: M)

interface LLMPerTokenPricingProvider {
    /** Prices in credits, one credit a unit of the provider's money; null for an id it doesn't price. */
    fun credits(id: LLMProfileID): LLMPerTokenPricing<Credits>? = (this as? LLMPerTokenPricingProviderMoney<*>)?.money(id)?.let {
        LLMPerTokenPricing(Credits(it.inputTokenPrice.amount.toDouble()), Credits(it.outputTokenPrice.amount.toDouble()))
    }
}

interface LLMPerTokenPricingProviderMoney<M : Money> {
    fun money(id: LLMProfileID): LLMPerTokenPricing<M>?
}
