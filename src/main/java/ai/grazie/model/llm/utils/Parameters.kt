/*
 * Typed readers of LLMParameters values. Each returns null when the key is absent or holds another
 * value type, for example a temperature stored as a Long.
 */
package ai.grazie.model.llm.utils

import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.utils.attributes.Attributes

fun Attributes.getTemperature(): Double? = (this[LLMParameters.temperature] as? Attributes.Value.Double)?.value

fun Attributes.getTopP(): Double? = (this[LLMParameters.topP] as? Attributes.Value.Double)?.value

fun Attributes.getTopK(): Long? = (this[LLMParameters.topK] as? Attributes.Value.Long)?.value

fun Attributes.getSeed(): Long? = (this[LLMParameters.seed] as? Attributes.Value.Long)?.value
