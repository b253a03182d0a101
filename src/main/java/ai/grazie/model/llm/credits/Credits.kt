package ai.grazie.model.llm.credits

import kotlinx.serialization.Serializable

/** Credits the gateway charges for a call. */
@Serializable
data class Credits(val amount: Double)
