package ai.grazie.model.llm.credits

import kotlinx.serialization.Serializable

/**
 * Token counts of one LLM call, by kind. Each count is billed at its own price.
 */
@Serializable
data class Tokens(
    val input: Int,
    val output: Int,
    val reasoning: Int,
    val cacheRead: Int,
    val cacheWrite: Int,
    val inputAudio: Int,
    val outputAudio: Int,
    val inputImage: Int,
    val outputImage: Int,
    val toolUse: Int
)
