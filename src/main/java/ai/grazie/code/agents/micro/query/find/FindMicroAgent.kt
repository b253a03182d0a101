/*
 * Sets up a language-model file-search agent on top of MicroAgentBase, then runs one query through
 * it. The constructor's file-system, file-search and regex-search providers are all turned into
 * tools for the model. The root and an optional starting path are written into each query's
 * message instead. The system prompt is fixed when the agent is built, and the online flag decides
 * whether it gets an extra section. execute writes a markdown user message, passes it to the base
 * class's execute, and returns "No answer found" when that gives null.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.base.OnlineModeEnabled
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.files.prompt.link
import ai.grazie.code.files.tool.FileSystemReadTools
import ai.grazie.code.files.tool.structure.StructureSearchTools
import ai.grazie.code.files.tool.text.TextSearchTools
import ai.grazie.code.prompt.agents.trajectory
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * Path is bounded by Any, so it is non-nullable, which lets execute use Path? to mean that no
 * starting point was given.
 */
class FindMicroAgent<Path : Any>(
    internal val root: Path,
    internal val fs: FileSystemProvider.ReadOnly<Path>,
    internal val textSearch: TextSearchProvider.Regex<Path>,
    internal val fileSearch: FileSearchProvider<Path>,
    handler: EventHandler,
    executor: CodePromptExecutor,
    online: Boolean = false
) : MicroAgentBase(
        "find",
        handler,
        executor,
        online
    ) {
    /**
     * All four tools go into one stage, and each one is given the same fs provider, so every tool
     * sees the same read-only view of the files.
     */
    override val tools: ToolRegistry = ToolRegistry {
        stage {
            with(FileSystemReadTools) {
                list(fs)
                read(fs)
            }
            with(StructureSearchTools) {
                glob(fileSearch, fs)
            }
            with(TextSearchTools) {
                regex(textSearch, fs)
            }
        }
    }

    /**
     * This is a property initializer, so the system message is built once, when the agent is
     * constructed, and online is read only at that time.
     */
    override val prompt: Prompt = prompt(
        JetBrainsAIModels.Anthropic.sonnet_3_5,
        "code-engine-find-agent"
    ) {
        system {
            markdown {
                +"You are a dedicated search assistant whose mission is to quickly locate specific files, elements, or directories within the file system."
                +"Your sole responsibility is to execute a thorough search for the elements that are related to the natural language request."
                newline()

                // The OnlineModeEnabled section appears in the system message only when online is
                // true.
                if (online) OnlineModeEnabled()

                br()

                h2("USER INPUTS")
                bulleted {
                    item("Query") {
                        +"A natural language question, statement or keyword pattern specifying what to locate."
                        +"Note that the query may require rephrasing if the initial search was not successful."
                    }
                    item("Context") {
                        +"Optional background information or hints to guide the search."
                    }
                    item("Working Path") {
                        +"Optional absolute path indicating where in the file system the search should be conducted."
                    }
                }

                br()

                +"EXAMPLE TRAJECTORIES:"
                // The example trajectories are written in list order, between the user-inputs
                // section and the output-format section.
                FindMicroAgentExamples.examples.forEach { trajectory(it) }

                br()

                h2("OUTPUT FORMAT")
                bulleted {
                    item("Result Summary:") {
                        +"Provide a clear list of each discovered candidate along with its absolute file path."
                    }
                    item("Result Details:") {
                        +"For each result, provide a detailed description of failure."
                        numbered {
                            item("Include the path to the problematic file or folder")
                            item("Add excerpt of what is wrong -- linting or compilation error, or test failure with assertion error.")
                        }
                    }
                    item("Actions:") {
                        +"Provide detailed enumeration of the steps and actions you took to locate the desired results, including specific search parameters, folders listed and files read."
                    }
                }
            }
        }
    }

    /**
     * The starting-point line is left out when path is null, and the Context block is left out
     * when context is null. The query and the root always appear. For example, execute("where is
     * config parsed", null, null) sends only the task line, the quoted query and the repository
     * root line.
     */
    suspend fun execute(query: String, context: String?, path: Path?): String =
        execute {
            it.run {
                markdown {
                    if (path != null) {
                        +"Current search starting point: ${path.link(fs)}"
                    }

                    +"Your task is to provide detailed search results based on the following inputs:"
                    newline()

                    +"Query:"
                    blockquote(query)
                    newline()

                    if (context != null) {
                        +"Context:"
                        blockquote(context)
                        newline()
                    }

                    +"Repository path to search within: $root"
                }
            }
        } ?: "No answer found"
}
