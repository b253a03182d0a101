/*
 * Declares which chat roles, request parameters and media limits each OpenAI model family accepts,
 * as a singleton that implements FeatureDefinitions. The top-level chat, completion and embedding
 * definitions are built from private parameter and role sets. Nested model objects extend
 * OpenAiDefinitionsImpl and override only the definitions that differ, so every other definition
 * falls back to the shared top-level value. Newer model entries reuse the base role definition or
 * the base parameter set, or replace them with their own explicit sets.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.cloud.ContentType
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.multimodal.LLMMultiModalChatRole
import ai.grazie.model.llm.definitions.ChatDefinition
import ai.grazie.model.llm.definitions.CompletionDefinition
import ai.grazie.model.llm.definitions.EmbeddingDefinition
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.definitions.MediaDataDefinition
import ai.grazie.model.llm.definitions.MultimodalChatDefinition
import ai.grazie.model.llm.definitions.RoleDefinition
import ai.grazie.model.llm.parameters.LLMConfigurationOptions
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.parameters.OpenAILLMParameters
import ai.grazie.utils.attributes.Attributes

object OpenAIDefinitions : FeatureDefinitions {
    /**
     * Base chat parameter set, which has eight entries; GPT4Turbo and GPT4o extend it with set
     * addition and subtraction rather than restating it.
     */
    private val chatParameters = setOf(
        LLMParameters.temperature,
        LLMParameters.topP,
        LLMParameters.seed,
        LLMParameters.functionCall,
        LLMParameters.functions,
        OpenAILLMParameters.Chat.temperature,
        LLMParameters.length,
        LLMParameters.numberOfChoices,
    )

    /**
     * The completion definition accepts only the generic temperature and the OpenAI
     * completion-specific temperature.
     */
    private val completionParameters = setOf(
        LLMParameters.temperature,
        OpenAILLMParameters.Completion.temperature,
    )

    /**
     * Default chat roles that OpenAiRoleDefinition takes when no set is passed; Function is
     * included here but left out by some model objects below.
     */
    private val roles = setOf(
        LLMChatRole.System,
        LLMChatRole.User,
        LLMChatRole.Assistant,
        LLMChatRole.Function,
    )

    /**
     * Default multimodal roles, which have no Function role, so multimodal chats can only use
     * System, User and Assistant.
     */
    private val multiModalRoles = setOf(
        LLMMultiModalChatRole.System,
        LLMMultiModalChatRole.User,
        LLMMultiModalChatRole.Assistant,
    )

    /**
     * Shared chat definition that any OpenAiDefinitionsImpl subclass gets when it does not pass
     * its own chatDefinition.
     */
    override val chatDefinition: ChatDefinition =
        ChatDefinition(
            OpenAiRoleDefinition(),
            ChatParameterDefinition(chatParameters),
        )

    override val completionDefinition: CompletionDefinition =
        CompletionDefinition(
            CompletionParameterDefinition(completionParameters),
        )

    /**
     * Embedding parameters are empty by default; only Text3Embedding supplies a non-empty set.
     */
    override val embeddingDefinition: EmbeddingDefinition =
        EmbeddingDefinition(
            EmbeddingParameterDefinition(emptySet()),
        )

    /**
     * Every constructor argument defaults to the matching property of the enclosing object, so
     * each model object names only what it changes.
     */
    abstract class OpenAiDefinitionsImpl(
        override val chatDefinition: ChatDefinition = OpenAIDefinitions.chatDefinition,
        override val completionDefinition: CompletionDefinition = OpenAIDefinitions.completionDefinition,
        override val embeddingDefinition: EmbeddingDefinition = OpenAIDefinitions.embeddingDefinition,
    ) : FeatureDefinitions

    /**
     * Reuses the base role definition and adds responseFormat to the base parameters. The
     * reproduce option maps to a function that writes seed 0 and temperature 0.0 into the given
     * attributes, chaining the second put on the result of the first.
     */
    object GPT4Turbo : OpenAiDefinitionsImpl(
        chatDefinition = ChatDefinition(
            OpenAIDefinitions.chatDefinition.roleDefinition,
            GPT4TurboParameterDefinition(
                OpenAIDefinitions.chatParameters + LLMParameters.responseFormat
            ),
            mapOf(
                LLMConfigurationOptions.reproduce to { attributes: Attributes ->
                    attributes.put(LLMParameters.seed, Attributes.Value.Long(0L))
                        .put(LLMParameters.temperature, Attributes.Value.Double(0.0))
                }
            )
        )
    )

    /**
     * Same as GPT4Turbo, but predictedOutput is also added to the chat parameters, and the object
     * gets a multimodal definition.
     */
    object GPT4o : OpenAiDefinitionsImpl(
        chatDefinition = ChatDefinition(
            OpenAIDefinitions.chatDefinition.roleDefinition,
            GPT4oParameterDefinition(
                OpenAIDefinitions.chatParameters + LLMParameters.responseFormat + LLMParameters.predictedOutput
            ),
            mapOf(
                LLMConfigurationOptions.reproduce to { attributes: Attributes ->
                    attributes.put(LLMParameters.seed, Attributes.Value.Long(0L))
                        .put(LLMParameters.temperature, Attributes.Value.Double(0.0))
                }
            )
        )
    ) {
        // Set operations run left to right: 8 base parameters, plus responseFormat and
        // predictedOutput, gives 10, and removing functions and functionCall leaves 8. It uses a
        // fresh OpenAiRoleDefinition, so the default multimodal roles apply, and it uses the same
        // reproduce mapping as the chat definition.
        override val multimodalChatDefinition: MultimodalChatDefinition = MultimodalChatDefinition(
            OpenAiRoleDefinition(),
            GPT4OMediaDataDefinition,
            GPT4oParameterDefinition(
                OpenAIDefinitions.chatParameters + LLMParameters.responseFormat + LLMParameters.predictedOutput
                        - LLMParameters.functions - LLMParameters.functionCall
            ),
            mapOf(
                LLMConfigurationOptions.reproduce to { attributes: Attributes ->
                    attributes.put(LLMParameters.seed, Attributes.Value.Long(0L))
                        .put(LLMParameters.temperature, Attributes.Value.Double(0.0))
                }
            )
        )
    }

    /**
     * Uses an explicit role set without Function and a parameter set that has neither temperature
     * nor topP but adds reasoningEffort.
     */
    object O1 : OpenAiDefinitionsImpl(
        chatDefinition = ChatDefinition(
            OpenAiRoleDefinition(
                setOf(
                    LLMChatRole.User,
                    LLMChatRole.Assistant,
                    LLMChatRole.System,
                )
            ),
            O1ParameterDefinition(
                setOf(
                    LLMParameters.length,
                    LLMParameters.seed,
                    LLMParameters.responseFormat,
                    LLMParameters.reasoningEffort,
                    LLMParameters.numberOfChoices,
                )
            )
        )
    )

    /**
     * Narrower than O1: the System role is not allowed, and responseFormat and reasoningEffort are
     * left out of the parameters.
     */
    object O1Mini : OpenAiDefinitionsImpl(
        chatDefinition = ChatDefinition(
            OpenAiRoleDefinition(
                setOf(
                    LLMChatRole.User,
                    LLMChatRole.Assistant,
                )
            ),
            O1ParameterDefinition(
                setOf(
                    LLMParameters.length,
                    LLMParameters.seed,
                    LLMParameters.numberOfChoices,
                )
            )
        )
    )

    /**
     * Same roles as O1, with topP added to O1's parameter set.
     */
    object O3Mini : OpenAiDefinitionsImpl(
        chatDefinition = ChatDefinition(
            OpenAiRoleDefinition(
                setOf(
                    LLMChatRole.User,
                    LLMChatRole.Assistant,
                    LLMChatRole.System,
                )
            ),
            O1ParameterDefinition(
                setOf(
                    LLMParameters.topP,
                    LLMParameters.length,
                    LLMParameters.seed,
                    LLMParameters.responseFormat,
                    LLMParameters.reasoningEffort,
                    LLMParameters.numberOfChoices,
                )
            )
        )
    )

    /**
     * Lists every role and parameter explicitly, including Function and the function-calling
     * parameters, but without predictedOutput and reasoningEffort.
     */
    object GPT4_5 : OpenAiDefinitionsImpl(
        chatDefinition = ChatDefinition(
            OpenAiRoleDefinition(
                setOf(
                    LLMChatRole.User,
                    LLMChatRole.Assistant,
                    LLMChatRole.System,
                    LLMChatRole.Function,
                )
            ),
            GPT4_5ParameterDefinition(
                setOf(
                    LLMParameters.topP,
                    LLMParameters.length,
                    LLMParameters.seed,
                    LLMParameters.temperature,
                    LLMParameters.responseFormat,
                    LLMParameters.numberOfChoices,
                    LLMParameters.functionCall,
                    LLMParameters.functions
                )
            )
        )
    )

    /**
     * Overrides only the embedding definition, allowing the dimension parameter, so its chat and
     * completion definitions stay the shared defaults.
     */
    object Text3Embedding : OpenAiDefinitionsImpl(
        embeddingDefinition = EmbeddingDefinition(
            Text3EmbeddingParameterDefinition(
                setOf(
                    LLMParameters.dimension
                )
            )
        )
    )

    /**
     * Overrides the chat definition with the default roles and a six-entry parameter set, wrapped
     * in EmbeddingParameterDefinition.
     */
    object Ada : OpenAiDefinitionsImpl(
        chatDefinition = ChatDefinition(
            OpenAiRoleDefinition(),
            EmbeddingParameterDefinition(
                setOf(
                    LLMParameters.temperature,
                    LLMParameters.topP,
                    LLMParameters.seed,
                    LLMParameters.functionCall,
                    LLMParameters.functions,
                    OpenAILLMParameters.Chat.temperature,
                )
            )
        )
    )

    /**
     * Both constructor arguments default to the enclosing object's role sets, so a no-argument
     * call gives the full default roles.
     */
    private class OpenAiRoleDefinition(
        override val supportedRoles: Set<LLMChatRole> = OpenAIDefinitions.roles,
        override val supportedMultiModalRoles: Set<LLMMultiModalChatRole> = OpenAIDefinitions.multiModalRoles,
    ) : RoleDefinition

    /**
     * Media limits used only by GPT4o's multimodal chat definition.
     */
    private object GPT4OMediaDataDefinition : MediaDataDefinition {
        /**
         * The value equals 20 × 1024 × 1024 bytes.
         */
        override val maxSize: Long = 20971520 // 20MB
        /**
         * The declared type Nothing? allows only null as a value.
         */
        override val maxNumber: Nothing? = null
        /**
         * Only PNG, JPEG and WebP images are listed as supported types.
         */
        override val supportedTypes: Set<ContentType> = setOf(ContentType.Image.PNG, ContentType.Image.JPEG, ContentType.Image.WebP)
    }
}
