package ai.grazie.code.features.websearch

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * Searches the web through a model that answers from up-to-date web results, with their sources.
 */
class WebSearchFeature(private val executor: CodePromptExecutor) : AiCodeFeature {
    suspend fun search(query: String): String = executor.execute(
        prompt(JetBrainsAIModels.Google.flash2_0, "code-engine-web-search") {
            system {
                +"You search the web and answer with the relevant results: a short summary, then each result with its URL."
            }
            user { +query }
        }
    )
}
