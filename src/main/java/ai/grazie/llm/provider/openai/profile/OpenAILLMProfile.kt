package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.LLMProfileMetadata

/**
 * A profile of an OpenAI model (see OpenAIDefinitions and OpenAIPricing).
 */
abstract class OpenAILLMProfile(
    id: LLMProfileID,
    providerModelID: String,
    featureDefinitions: FeatureDefinitions,
    features: List<LLMFeature>,
    metadata: LLMProfileMetadata,
    isDeprecated: Boolean = false,
) : LLMProfile(id, LLMType.OpenAI, features, featureDefinitions, metadata, isDeprecated, providerModelID)
