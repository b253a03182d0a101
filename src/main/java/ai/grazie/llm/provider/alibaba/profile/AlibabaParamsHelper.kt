/*
 * Reads the code context and file name from a completion request's parameters.
 */
package ai.grazie.llm.provider.alibaba.profile

import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.utils.attributes.Attributes

/** Reads the code-completion parameters of a request. */
object AlibabaParamsHelper {
    /**
     * Null when the parameter is missing or holds something other than text.
     */
    fun getCodeContext(parameters: Attributes): String? = (parameters[LLMParameters.Completion.codeContext] as? Attributes.Value.Text)?.value

    fun getCodeFilename(parameters: Attributes): String? = (parameters[LLMParameters.Completion.codeFilename] as? Attributes.Value.Text)?.value
}
