/*
 * Validates the parameters of OpenAI requests and throws a 400 through requireOrBadRequest at the
 * first bad one. Every definition first rejects keys outside its supportedParameters through
 * ParameterDefinition's default check. The chat family then range-checks temperature and top-p,
 * and the text-embedding-3 definition checks dimension. The reasoning and plain embedding
 * definitions check keys only.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.definitions.ParameterDefinition
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.utils.getTemperature
import ai.grazie.model.llm.utils.getTopP
import ai.grazie.utils.attributes.Attributes

/**
 * Sampling parameters as OpenAI takes them: temperature in [0.0: 2.0], top-p in [0.0: 1.0].
 */
internal open class ChatParameterDefinition(override val supportedParameters: Set<Attributes.Key>) : ParameterDefinition {
    override fun validateParameters(name: String, parameters: Attributes, profile: LLMProfile) {
        // The key check runs first, so an unsupported key fails with its own message before any
        // value is range-checked.
        super.validateParameters(name, parameters, profile)

        // Both bounds are inclusive: 2.0 passes and 2.1 throws a 400. A temperature stored as a
        // value type other than Double is not checked here.
        parameters.getTemperature()?.let { temperature ->
            requireOrBadRequest(temperature in 0.0..2.0) { "Acceptable values of temperature: [0.0: 2.0]" }
        }
        parameters.getTopP()?.let { topP ->
            requireOrBadRequest(topP in 0.0..1.0) { "Acceptable values of top-p: [0.0: 1.0]" }
        }
    }
}

/**
 * This and the next three subclasses keep the chat range checks unchanged; they differ only in the
 * key set passed in.
 */
internal class CompletionParameterDefinition(supportedParameters: Set<Attributes.Key>) : ChatParameterDefinition(supportedParameters)

internal class GPT4TurboParameterDefinition(supportedParameters: Set<Attributes.Key>) : ChatParameterDefinition(supportedParameters)

internal class GPT4oParameterDefinition(supportedParameters: Set<Attributes.Key>) : ChatParameterDefinition(supportedParameters)

internal class GPT4_5ParameterDefinition(supportedParameters: Set<Attributes.Key>) : ChatParameterDefinition(supportedParameters)

/**
 * Reasoning models take no sampling parameters, only the ones listed.
 */
internal class O1ParameterDefinition(override val supportedParameters: Set<Attributes.Key>) : ParameterDefinition

internal class EmbeddingParameterDefinition(override val supportedParameters: Set<Attributes.Key>) : ParameterDefinition

/**
 * The text-embedding-3 models shorten their vectors to a dimension of at least 1.
 */
internal class Text3EmbeddingParameterDefinition(override val supportedParameters: Set<Attributes.Key>) : ParameterDefinition {
    override fun validateParameters(name: String, parameters: Attributes, profile: LLMProfile) {
        // A dimension of 0 is rejected and 1 passes; a dimension not stored as a Long is not
        // range-checked.
        super.validateParameters(name, parameters, profile)

        (parameters[LLMParameters.dimension] as? Attributes.Value.Long)?.value?.let { dimension ->
            requireOrBadRequest(dimension >= 1) { "Acceptable values of dimension: [1: ...)" }
        }
    }
}
