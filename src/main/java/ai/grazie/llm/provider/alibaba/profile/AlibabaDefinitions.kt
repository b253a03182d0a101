/*
 * Declares the chat roles and request parameters that the Alibaba provider accepts for chat,
 * completion and embedding, and checks incoming requests against them. Chat uses the full default
 * parameter set, completion accepts only the code context and filename, and embedding accepts
 * none. Role validation runs the base checks and then requires function calls and function
 * responses to sit next to each other. Parameter validation runs the base checks and then
 * range-checks temperature, top-p, top-k and seed, raising a bad-request failure through
 * requireOrBadRequest.
 */
package ai.grazie.llm.provider.alibaba.profile

import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.definitions.ChatDefinition
import ai.grazie.model.llm.definitions.CompletionDefinition
import ai.grazie.model.llm.definitions.EmbeddingDefinition
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.definitions.ParameterDefinition
import ai.grazie.model.llm.definitions.RoleDefinition
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.utils.getSeed
import ai.grazie.model.llm.utils.getTemperature
import ai.grazie.model.llm.utils.getTopK
import ai.grazie.model.llm.utils.getTopP
import ai.grazie.utils.attributes.Attributes

object AlibabaDefinitions : FeatureDefinitions {
    /**
     * These are the default supportedRoles of AlibabaRoleDefinition, so chat accepts exactly these
     * four roles.
     */
    private val roles = setOf(
        LLMChatRole.User,
        LLMChatRole.Assistant,
        LLMChatRole.System,
        LLMChatRole.Function,
    )

    /**
     * These are the default supportedParameters of AlibabaParameterDefinition; only chatDefinition
     * keeps them, while completion and embedding pass their own sets.
     */
    private val parameters = setOf(
        LLMParameters.temperature,
        LLMParameters.topP,
        LLMParameters.topK,
        LLMParameters.seed,
        LLMParameters.functionCall,
        LLMParameters.functions,
        LLMParameters.length,
    )

    override val chatDefinition = ChatDefinition(
        roleDefinition = AlibabaRoleDefinition(),
        parameterDefinition = AlibabaParameterDefinition(),
    )
    /**
     * Passing an explicit set replaces the defaults, so completion accepts none of the sampling
     * parameters listed above.
     */
    override val completionDefinition = CompletionDefinition(
        parameterDefinition = AlibabaParameterDefinition(
            supportedParameters = setOf(
                LLMParameters.Completion.codeContext, LLMParameters.Completion.codeFilename,
            )
        )
    )
    override val embeddingDefinition = EmbeddingDefinition(
        parameterDefinition = AlibabaParameterDefinition(
            supportedParameters = setOf(),
        )
    )

    private class AlibabaRoleDefinition(
        override val supportedRoles: Set<LLMChatRole> = roles,
    ) : RoleDefinition {
        override fun validateMessages(name: String, messages: Array<LLMChatMessage>) {
            // The base role checks run before the ordering rules below.
            super.validateMessages(name, messages)
            // The roles are collected once so that each message can look up its neighbours' roles
            // by index.
            val roles = messages.map { it.role }
            messages.forEachIndexed { index, it ->
                if (it.role == LLMChatRole.Function && index != 0) {
                    requireOrBadRequest(
                        roles[index - 1] == LLMChatRole.Assistant,
                    ) {
                        """
                        |The function response should be after function call. 
                        |Example:
                        |    user("How's the weather today in Beijing?")
                        |    assistant("get_current_weather", "{\"location\": Beijing\", \"unit\": \"celsius\"}")
                        |    function("get_current_weather", "{\"temperature\": \"22\", \"unit\": \"celsius\", \"description\": \"Sunny\"}")
                        """.trimMargin()
                    }
                }

                // An assistant function call must not be the last message and must be followed by
                // a Function message. For example, [User, Assistant call] fails because the call
                // is last, and [User, Assistant call, User] fails because of the role that follows
                // the call.
                if (it is LLMChatAssistantMessage && it.isFunctionCall) {
                    requireOrBadRequest(
                        index != messages.lastIndex && roles[index + 1] == LLMChatRole.Function
                    ) {
                        """
                                Function response is required after an assistant function call Check ${index + 1} message  
                                Example:
                                    user("How's the weather today in Beijing?")
                                    assistant("get_current_weather", "{\"location\": Beijing\", \"unit\": \"celsius\"}")
                                    function("get_current_weather", "{\"temperature\": \"22\", \"unit\": \"celsius\", \"description\": \"Sunny\"}")
                                Bad example:
                                    user("How's the weather today in Beijing?")
                                    assistant("get_current_weather", "{\"location\": Beijing\", \"unit\": \"celsius\"}")
                                    user("Hi!")
                            """.trimIndent()
                    }
                }
            }
        }
    }

    private class AlibabaParameterDefinition(
        override val supportedParameters: Set<Attributes.Key> = parameters
    ) : ParameterDefinition {
        override fun validateParameters(name: String, parameters: Attributes, profile: LLMProfile) {
            // The base check runs first; after that, each numeric parameter is range-checked only
            // when it is present.
            super.validateParameters(name, parameters, profile)

            // The upper bound is exclusive: 2.0 is rejected while 1.99 passes, and 0.0 is allowed.
            parameters.getTemperature()?.let { temperature ->
                requireOrBadRequest(temperature >= 0.0 && temperature < 2.0) { "Acceptable values of temperature: [0.0: 2.0)" }
            }
            // Both ends are inclusive, so 0.0 and 1.0 are both accepted.
            parameters.getTopP()?.let { topP ->
                requireOrBadRequest(topP in 0.0..1.0) { "Acceptable values of top-p: [0.0: 1.0]" }
            }
            // The range is a Long range from 0 to 100 inclusive, so 100 passes and 101 fails.
            parameters.getTopK()?.let { topK ->
                requireOrBadRequest(topK in 0L..100L) { "Acceptable values of top-k: [0: 100]" }
            }
            // The range ends at Long.MAX_VALUE, so the only seeds this check rejects are negative
            // ones.
            parameters.getSeed()?.let { seed ->
                requireOrBadRequest(seed in 0..Long.MAX_VALUE) { "Acceptable values of seed: [0: 9223372036854775807]" }
            }
        }
    }
}
