package ai.grazie.model.llm.definitions

import ai.grazie.model.cloud.ContentType
import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.multimodal.LLMMultiModalChatRole
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.parameters.LLMConfigurationOptions
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.utils.attributes.Attributes

/** What a provider accepts for each feature of its profiles. */
interface FeatureDefinitions {
    val chatDefinition: ChatDefinition
    val completionDefinition: CompletionDefinition
    val embeddingDefinition: EmbeddingDefinition
    val multimodalChatDefinition: MultimodalChatDefinition? get() = null
}

/** [options] maps each configuration option to the change it makes to the parameters. */
class ChatDefinition(
    val roleDefinition: RoleDefinition,
    val parameterDefinition: ParameterDefinition,
    val options: Map<LLMConfigurationOptions, (Attributes) -> Attributes> = emptyMap(),
)

class CompletionDefinition(val parameterDefinition: ParameterDefinition)

class EmbeddingDefinition(val parameterDefinition: ParameterDefinition)

class MultimodalChatDefinition(
    val roleDefinition: RoleDefinition,
    val mediaDataDefinition: MediaDataDefinition,
    val parameterDefinition: ParameterDefinition,
    val options: Map<LLMConfigurationOptions, (Attributes) -> Attributes> = emptyMap(),
)

interface RoleDefinition {
    val supportedRoles: Set<LLMChatRole>
    val supportedMultiModalRoles: Set<LLMMultiModalChatRole> get() = emptySet()

    /** Rejects a message whose role the profile [name] does not take. */
    fun validateMessages(name: String, messages: Array<LLMChatMessage>) {
        messages.forEach {
            requireOrBadRequest(it.role in supportedRoles) { "Role ${it.role} is not supported by $name" }
        }
    }
}

interface ParameterDefinition {
    val supportedParameters: Set<Attributes.Key>

    /** Rejects a parameter the profile [name] does not take. */
    fun validateParameters(name: String, parameters: Attributes, profile: LLMProfile) {
        parameters.values.keys.forEach { fqdn ->
            requireOrBadRequest(supportedParameters.any { it.fqdn == fqdn }) { "Parameter $fqdn is not supported by $name" }
        }
    }
}

/** Limits of the media in a multimodal chat: bytes per item, items per chat (null: any), types. */
interface MediaDataDefinition {
    val maxSize: Long
    val maxNumber: Int?
    val supportedTypes: Set<ContentType>
}
