/*
 * Holds reserved limits per OpenAI profile and forwards every Map call to the wrapped map.
 */
package ai.grazie.llm.provider.openai.profile

public class OpenAILLMReservedLimits(
  private val limits: Map<OpenAILLMProfile, OpenAILLMProfileReservedLimits>
) : Map<OpenAILLMProfile, OpenAILLMProfileReservedLimits> by limits {
  /**
   * If a profile appears in several pairs, the last pair wins.
   */
  public constructor(vararg limits: Pair<OpenAILLMProfile, OpenAILLMProfileReservedLimits>) : this(limits.toMap())
}
