package ai.grazie.code.agents.ideformer.model

import kotlinx.serialization.Serializable

/**
 * An OpenAI API key, written as a plain string.
 */
@JvmInline
@Serializable
public value class OpenAIAPIKey(public val value: String)
