package ai.grazie.model.llm.parameters

import ai.grazie.utils.attributes.Attributes

/** The request parameters the providers understand. */
object LLMParameters {
    val temperature = Attributes.Key("llm.parameters.temperature")
    val topP = Attributes.Key("llm.parameters.top-p")
    val topK = Attributes.Key("llm.parameters.top-k")
    val seed = Attributes.Key("llm.parameters.seed")
    val length = Attributes.Key("llm.parameters.length")
    val numberOfChoices = Attributes.Key("llm.parameters.number-of-choices")
    /** The functions the model may call, a JSON list of LLMFunction. */
    val functions = Attributes.Key("llm.parameters.functions")
    val functionCall = Attributes.Key("llm.parameters.function-call")
    val responseFormat = Attributes.Key("llm.parameters.response-format")
    val predictedOutput = Attributes.Key("llm.parameters.predicted-output")
    val reasoningEffort = Attributes.Key("llm.parameters.reasoning-effort")
    val dimension = Attributes.Key("llm.parameters.dimension")

    object Completion {
        val codeContext = Attributes.Key("llm.parameters.completion.code-context")
        val codeFilename = Attributes.Key("llm.parameters.completion.code-filename")
    }
}

/** OpenAI's own forms of the parameters. */
object OpenAILLMParameters {
    object Chat {
        val temperature = Attributes.Key("llm.parameters.openai.chat.temperature")
    }

    object Completion {
        val temperature = Attributes.Key("llm.parameters.openai.completion.temperature")
    }
}

/** Options that set several parameters at once, see ChatDefinition.options. */
enum class LLMConfigurationOptions {
    /** Repeatable answers. */
    reproduce,
}
