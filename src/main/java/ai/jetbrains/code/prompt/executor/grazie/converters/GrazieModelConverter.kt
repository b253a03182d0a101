/*
 * Translates a prompt-layer model into the profile identifier the Grazie client uses, picking the
 * profile by comparing the model's id against a fixed set of known model ids.
 */
package ai.jetbrains.code.prompt.executor.grazie.converters

import ai.grazie.model.llm.profile.AnthropicProfileIDs
import ai.grazie.model.llm.profile.GoogleProfileIDs
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.llm.LLModel

/**
 * Matching is by model id only. Any model not listed here throws IllegalStateException, so each
 * new model needs its own branch.
 */
public fun LLModel.toProfileID(): LLMProfileID = when (id) {
    // Branches are tried top to bottom, so if two listed models ever shared an id, the earlier
    // branch would decide the profile.
    JetBrainsAIModels.OpenAI.o3Mini.id -> OpenAIProfileIDs.Chat.O3Mini
    JetBrainsAIModels.OpenAI.gPT4o.id -> OpenAIProfileIDs.Chat.GPT4o
    JetBrainsAIModels.OpenAI.gPT4oMini.id -> OpenAIProfileIDs.Chat.GPT4oMini
    JetBrainsAIModels.Google.flash2_0.id -> GoogleProfileIDs.Chat.geminiFlash2_0
    JetBrainsAIModels.Google.flashLite2_0.id -> GoogleProfileIDs.Chat.geminiFlashLite2_0
    // Anthropic profiles come straight from AnthropicProfileIDs, unlike the OpenAI and Google ones
    // taken from their Chat groups.
    JetBrainsAIModels.Anthropic.sonnet_3_7.id -> AnthropicProfileIDs.claude_3_7_Sonnet
    JetBrainsAIModels.Anthropic.sonnet_3_5.id -> AnthropicProfileIDs.claude_3_5_Sonnet
    else -> error("Unknown profile ID $id")
}
