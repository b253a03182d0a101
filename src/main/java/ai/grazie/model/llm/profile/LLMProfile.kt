package ai.grazie.model.llm.profile

import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.definitions.FeatureDefinitions

/** A model a provider serves under [providerModelID], with what it accepts and what it costs. */
abstract class LLMProfile(
    val id: LLMProfileID,
    val type: LLMType,
    val features: List<LLMFeature>,
    val featureDefinitions: FeatureDefinitions,
    val metadata: LLMProfileMetadata,
    val isDeprecated: Boolean,
    val providerModelID: String,
)

enum class LLMFeature {
    Chat,
    Completion,
}

/** A profile kept for old callers; requests go to [replaceModel]. */
interface DeprecatedLLMProfile {
    val replaceModel: LLMProfile
}
