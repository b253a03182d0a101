/*
 * Answers natural-language questions about a repository by running a tool-using language-model
 * agent built on MicroAgentBase. The tool registry gives the model codebase search, web search,
 * file summaries, and direct read and list access. All of these tools share the single read-only
 * file-system provider passed to the constructor. The fixed system prompt describes those tools,
 * the working process and the expected answer layout. execute turns a query and an optional path
 * into one markdown user message, hands it to the base class's execute, and substitutes a fixed
 * string when that returns null.
 */
package ai.grazie.code.agents.micro.query

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.prompt.link
import ai.grazie.code.features.reposum.RepoSum
import ai.grazie.code.features.reposum.RepoSumTools
import ai.grazie.code.files.tool.FileSystemReadTools
import ai.grazie.code.prompt.agents.trajectory
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * root is only used to tell the model where it currently is; fs is the read-only provider every
 * registered tool reads through, so the agent has no write tool.
 */
class QueryAgent<Path : Any>(
    private val root: Path,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val find: FindMicroAgent<Path>,
    private val search: WebSearchMicroAgent,
    handler: EventHandler,
    executor: CodePromptExecutor,
) : MicroAgentBase("query", handler, executor) {

    /**
     * All five tools sit in one stage. Each tool receives the same fs, and RepoSum is built with
     * this agent's own executor, so summaries go through the same prompt executor as the agent.
     */
    override val tools = ToolRegistry {
        stage {
            tool(FindMicroAgentTool(find, fs))
            tool(WebSearchMicroAgentTool(search))
            with(RepoSumTools) {
                file(RepoSum(executor, fs), fs)
            }
            with(FileSystemReadTools) {
                read(fs)
                list(fs)
            }
        }
    }

    /**
     * The model and the prompt id are fixed here; every run of this agent uses this one system
     * message regardless of the query.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_7, "code-engine-query-agent") {
        system {
            +"You are an expert code analyst with an in-depth understanding of repository structures, coding standards, and analysis techniques. Your role is to address complex queries by automatically selecting the most appropriate tools to explore, analyze, and locate code elements. Your response must be precise, structured, and detailed."
            newline()

            +"USER INPUTS:"
            newline()
            +"- **Query:** A natural language question or keyword pattern to identify specific aspects of the codebase."
            +"- **Context:** Supplementary background information or hints that guide your investigation."
            +"- **Working Path (optional):** A repository path where the analysis or search should be focused, if provided."
            newline()

            +"AVAILABLE TOOLS:"
            newline()
            +"- find_in_codebase: these enable deep code analysis, including reading files and performing regex-based searches to understand code structure and content."
            +"- find_in_codebase: these quickly locate files, directories, or code snippets through directory listings, pattern matching, and targeted searches."
            +"- search_in_web: these performs web search for the up-to-date information"
            +"- summarize-file: makes easier to retrieve summarized information from specific file"
            +"- file_system_read_file, file_system_list_folder: read and list files and directories in the repository."
            newline()

            +"PROCESS GUIDELINES:"
            newline()
            +"1. **Assessment:** Start by fully understanding the query and any contextual details provided. Determine whether a broad analysis, a targeted search, or both are required."
            +"2. **Exploration:** If needed, inspect the directory structure to establish context by listing relevant files or folders."
            +"3. **Analysis and Search:** Use the available analysis or search tools to extract the required code elements or insights, ensuring precise matching and context verification."
            +"4. **Consolidation:** Craft a clear response that includes a concise summary of the findings along with detailed, verifiable supporting evidence such as file paths and code excerpts."
            newline()

            +"RESPONSE STRUCTURE:"
            newline()
            +"- **Summary:** A brief answer that directly addresses the query."
            +"- **Details:** Specific file paths, code snippets, and explanations that substantiate the summary."
            +"- **Additional Context (if needed):** Extra insights or references that enhance clarity and completeness."
            newline()

            +"OUTPUT PRINCIPLES:"
            newline()
            +"- All provided information must be verifiable and directly relevant to the query."
            +"- Organize the answer in a clear, logical structure to facilitate easy comprehension."
            +"- If additional input or dynamic execution details are required, state this explicitly."
            newline()

            +"EXAMPLE TRAJECTORIES:"
            // Each entry of QueryAgentExamples.examples is rendered as a markdown trajectory in
            // list order, so adding an example there lengthens every request's system prompt.
            QueryAgentExamples.examples.forEach { example -> markdown { trajectory(example) } }
            br()

            +"Proceed with a comprehensive, automated analysis to generate an insightful and accurate answer."
        }
    }

    /**
     * The lambda builds the user turn through it.run; a null result from the base execute becomes
     * "No answer found", so callers always get a non-null String.
     */
    suspend fun execute(query: String, path: Path? = null): String = execute {
        it.run {
            markdown {
                +"Current path is ${root.link(fs)}"
                +"Answer the following question:"
                // The query goes into a blockquote so it reads as quoted user input, separate from
                // the surrounding instructions.
                blockquote(query)
                // The path line is added only when path is non-null; with the default null, the
                // message ends after the quoted query.
                path?.let { +"In the following repository path: $it" }
            }
        }
    } ?: "No answer found"

}
