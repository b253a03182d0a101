/*
 * Defines each Alibaba model profile as a singleton object. Most are built through the private
 * secondary constructor, which packs the context window, output limit, token counter and pricing
 * into one metadata value. A deprecated subtype copies every setting from a replacement profile
 * and flags itself as deprecated. The companion holds a lazily built list of all profiles and
 * looks them up by ID.
 */
package ai.grazie.llm.provider.alibaba.profile

import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.marker.ExperimentalMarker
import ai.grazie.model.llm.profile.AlibabaProfileIDs
import ai.grazie.model.llm.profile.DeprecatedLLMProfile
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.LLMProfileMetadata
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.utils.mpp.FromResourceProvider

sealed class AlibabaLLMProfile private constructor(
    id: LLMProfileID,
    providerModelID: String,
    featureDefinitions: FeatureDefinitions,
    features: List<LLMFeature>,
    metadata: LLMProfileMetadata,
    isDeprecated: Boolean = false,
): LLMProfile(id, LLMType.Alibaba, features, featureDefinitions, metadata, isDeprecated, providerModelID) {

    /**
     * AlibabaPricing.credits(id) must have an entry for every ID used here, or the !! throws when
     * that profile object is first initialized.
     */
    private constructor(
        id: LLMProfileID,
        model: String,
        featureDefinitions: FeatureDefinitions,
        contextWindowSize: Int,
        maxOutputTokens: Int?,
        tokenCounter: FromResourceProvider<out LLMTokenCounter>,
        features: Array<LLMFeature>,
        isDeprecated: Boolean = false,
    ) : this(
        id,
        model,
        featureDefinitions,
        features.toList(),
        LLMProfileMetadata(tokenCounter, contextWindowSize, maxOutputTokens, AlibabaPricing.credits(id)!!),
        isDeprecated
    )

    object Chat {
        object QwenTurbo : AlibabaLLMProfile(
            id = AlibabaProfileIDs.Chat.qwenTurbo,
            model = "qwen-turbo",
            featureDefinitions = AlibabaDefinitions,
            contextWindowSize = 6 * 1000,
            maxOutputTokens = 8192,
            tokenCounter = AlibabaLLMTokenCounter,
            features = arrayOf(LLMFeature.Chat),
        ), ExperimentalMarker

        object QwenPlus : AlibabaLLMProfile(
            id = AlibabaProfileIDs.Chat.qwenPlus,
            model = "qwen-plus",
            featureDefinitions = AlibabaDefinitions,
            contextWindowSize = 30 * 1000,
            maxOutputTokens = 8192,
            tokenCounter = AlibabaLLMTokenCounter,
            features = arrayOf(LLMFeature.Chat),
        ), ExperimentalMarker

        // The context window is 32 * 1024 = 32768 tokens, unlike the decimal thousands used by the
        // other chat profiles.
        object QwenMax : AlibabaLLMProfile(
            id = AlibabaProfileIDs.Chat.qwenMax,
            model = "qwen-max-2024-09-19",
            featureDefinitions = AlibabaDefinitions,
            contextWindowSize = 32 * 1024,
            maxOutputTokens = 8192,
            tokenCounter = AlibabaLLMTokenCounter,
            features = arrayOf(LLMFeature.Chat),
        )
    }

    object Completion {
        /**
         * The context window here is 5500 tokens, and maxOutputTokens is null, so no output limit
         * is recorded. Token counting uses the completion counter rather than the chat one.
         */
        object CodeCompletion : AlibabaLLMProfile(
            id = AlibabaProfileIDs.Completion.codeCompletion,
            model = "tongyi-jetbrains-completion-v1",
            featureDefinitions = AlibabaDefinitions,
            contextWindowSize = 5000 + 500, // tokens
            maxOutputTokens = null,
            tokenCounter = AlibabaCompletionTokenCounter,
            features = arrayOf(LLMFeature.Completion)
        )
    }

    @Deprecated(
        "Left for backward compatibility, use other AlibabaLLMProfile classes instead (see replaceModel)",
    )
    /**
     * Passes the replacement's model ID, definitions, features and metadata, with isDeprecated set
     * to true, so only the profile ID differs from the replacement.
     */
    sealed class DeprecatedAlibabaLLMProfile private constructor(
        id: LLMProfileID,
        replaceModel: AlibabaLLMProfile
    ): AlibabaLLMProfile(
        id, replaceModel.providerModelID, replaceModel.featureDefinitions, replaceModel.features, replaceModel.metadata, true
    ), DeprecatedLLMProfile {

        override val replaceModel: AlibabaLLMProfile = replaceModel

        /**
         * Keeps its own qwenMaxLong ID but takes the model "qwen-max-2024-09-19" and all its
         * limits from Chat.QwenMax.
         */
        object QwenMaxLong : DeprecatedAlibabaLLMProfile(
            AlibabaProfileIDs.Chat.qwenMaxLong, Chat.QwenMax
        )
    }

    companion object {
        /**
         * The list is built on first access, and building it initializes each profile object and
         * its pricing lookup.
         */
        val all: List<LLMProfile> by lazy {
            listOf(
                Chat.QwenTurbo,
                Chat.QwenPlus,
                Chat.QwenMax,
                DeprecatedAlibabaLLMProfile.QwenMaxLong,
                Completion.CodeCompletion
            )
        }

        /**
         * Scans the list in order and returns the first profile with an equal ID, or null if none
         * matches.
         */
        fun get(id: LLMProfileID): LLMProfile? = all.find { it.id == id }
    }
}
