/*
 * Builds the request attributes from the prompt parameters, checking each one against the target
 * model's capabilities. A parameter that is null adds nothing. A parameter the model cannot handle
 * is also left out, without raising an error.
 */
package ai.jetbrains.code.prompt.executor.grazie.converters

import ai.grazie.model.llm.chat.response.LLMResponseFormat
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import ai.jetbrains.code.prompt.llm.LLMCapability
import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.params.LLMParams

public fun LLMParams.toAttributes(model: LLModel): Attributes =
    Attributes.build {
        // Example: a temperature of 0.7 sent to a model without the Temperature capability
        // produces no temperature attribute, so the model's own default applies.
        if (temperature != null && model.capabilities.contains(LLMCapability.Temperature)) {
            double(LLMParameters.temperature.fqdn, temperature!!)
        }

        // The speculation text is sent as the predicted-output attribute, and only to models that
        // declare Speculation.
        if (speculation != null && model.capabilities.contains(LLMCapability.Speculation)) {
            text(LLMParameters.predictedOutput.fqdn, speculation!!)
        }

        if (schema != null) {
            // A simple JSON schema is accepted when the model supports either simple or full
            // schemas, while a full schema needs full support. Both cases serialize a JSON
            // response format that carries the schema and its name.
            when (schema) {
                is LLMParams.Schema.JSON.Simple
                    -> if (model.capabilities.contains(LLMCapability.Schema.JSON.Simple) ||
                    model.capabilities.contains(LLMCapability.Schema.JSON.Full)
                ) {
                    json(
                        LLMParameters.responseFormat.fqdn,
                        JSON.Default.string<LLMResponseFormat>(
                            LLMResponseFormat.Json(
                                (schema as LLMParams.Schema.JSON).schema,
                                schema!!.name
                            )
                        )
                    )
                }

                is LLMParams.Schema.JSON.Full
                    -> if (model.capabilities.contains(LLMCapability.Schema.JSON.Full)) {
                    json(
                        LLMParameters.responseFormat.fqdn,
                        JSON.Default.string<LLMResponseFormat>(
                            LLMResponseFormat.Json(
                                (schema as LLMParams.Schema.JSON).schema,
                                schema!!.name
                            )
                        )
                    )
                }
            }
        }
    }
