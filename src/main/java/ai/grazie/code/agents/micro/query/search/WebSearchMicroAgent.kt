/*
 * Sets up a micro agent named "web-search" that gives a model one web search tool and a fixed
 * system prompt, then turns a query and optional context into a user message. The online
 * constructor flag is passed to the base class and also decides whether the prompt includes the
 * online-mode block. The prompt's example trajectories come from WebSearchMicroAgentExamples, so
 * editing those examples changes what the model is shown. Calling execute sends the message
 * through the base class and substitutes a fixed reply when that call yields null.
 */
package ai.grazie.code.agents.micro.query.search

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.base.OnlineModeEnabled
import ai.grazie.code.features.websearch.WebSearchFeature
import ai.grazie.code.features.websearch.WebSearchTool
import ai.grazie.code.prompt.agents.trajectory
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * Only feature is kept as a property, because the tool registry needs it; the other arguments go
 * straight to MicroAgentBase.
 */
class WebSearchMicroAgent(
  private val feature: WebSearchFeature,
  handler: EventHandler,
  executor: CodePromptExecutor,
  online: Boolean = false,
) : MicroAgentBase("web-search", handler, executor, online) {

  /**
   * The registry has a single stage holding exactly one tool, a WebSearchTool built on the
   * feature.
   */
  override val tools: ToolRegistry = ToolRegistry { stage { tool(WebSearchTool(feature)) } }

  /**
   * The prompt is built once, when the object is constructed, so the online value read below is
   * fixed for the agent's lifetime.
   */
  override val prompt: Prompt =
    prompt(JetBrainsAIModels.Google.flash2_0, "code-engine-web-search-agent") {
      system {
        markdown {

          +"You are a specialized web search assistant focused on finding relevant information for the provided query."
          newline()

          // The online-mode block is added only when online is true; the br() that follows runs in
          // both cases.
          if (online) { OnlineModeEnabled() }
          br()

          +"USER INPUTS:"
          +"- Query: The search query or question that needs to be researched."
          +"- Context: Additional information or constraints to better focus the search."
          newline()

          +"SEARCH PROCESS GUIDELINES:"
          +"1. ANALYSIS"
          +"   - Carefully analyze the query to extract key terms and concepts."
          +"   - Consider the technical domain specified in the context."

          +"2. SEARCH"
          +"   - Perform web-search using extracted key terms."
          +"   - Focus on relevant technical documentation, forums, and educational resources."

          +"3. ASSESSMENT"
          +"   - Decide whether the result answer the initial query or not."
          +"   - Decide whether the result uncovers new facts that should be explored further via new searches, before returning the result."
          +"   - Repeat search with more specific terms or new if necessary."
          newline()

          +"TRAJECTORY EXAMPLES:"
          // Each example is rendered as a trajectory in list order, so reordering the list
          // reorders the prompt.
          for (example in WebSearchMicroAgentExamples.examples) {
            trajectory(example)
          }
          newline()

          +"KEY PRINCIPLES:"
          +"- **Relevance:** Prioritize information directly related to the query."
          +"- **Technical Accuracy:** Ensure provided information is technically correct and up-to-date."
          +"- **Completeness:** Cover all major aspects of the query."
          +"- **Attribution:** Always cite sources for provided information."
          newline()

          +"OUTPUT FORMAT:"
          +"- **Summary:** A concise overview of the most relevant findings."
          +"- **Details:** Organized breakdown of specific information found."
          +"- **Sources:** List of URLs and references for further reading."
          +"- **Code Examples:** Include relevant code snippets when available."
          newline()

          +"NOTE:"
          +"- If the search doesn't yield relevant results, suggest alternative search terms."
          +"- Focus on providing actionable information rather than general knowledge."
          newline()
        }
      }
    }

  /**
   * The base execute returns a nullable result, and the elvis turns null into "No search results
   * found", so callers always get a string but cannot tell this fallback from a real answer with
   * the same text.
   */
  suspend fun execute(query: String, context: String?): String =
    execute {
      it.run {
        markdown {
          +"Your task is to search the web for information based on the following query:"
          newline()

          +"Query:"
          blockquote(query)
          newline()

          // Only a null context drops the whole Context section; any non-null string is rendered
          // as a blockquote.
          if (context != null) {
            +"Context:"
            blockquote(context)
            newline()
          }
        }
      }
    } ?: "No search results found"
}
